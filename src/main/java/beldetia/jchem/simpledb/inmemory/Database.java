/*
 * Holds one named set of tables in a Guava cache, so a table that goes unaccessed for five hours
 * is evicted. Creating and dropping tables are synchronized on the instance. Creation asks the
 * unique-name generator for a name not already used as a key, so the returned table's name can
 * differ from the one requested.
 */
package beldetia.jchem.simpledb.inmemory;

import beldetia.jchem.importer.util.UniqueNameGenerator;
import beldetia.jchem.importer.util.UrlFriendlyUniqueNameGenerator;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class Database {
    private static final UniqueNameGenerator NAME_GENERATOR = new UrlFriendlyUniqueNameGenerator();

    private final String name;
    private final Cache<String, Table<?>> tables = CacheBuilder.newBuilder().expireAfterAccess(5, TimeUnit.HOURS)
            .build();

    Database(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A null name becomes "new table". The generator maps the requested name against the current
     * keys, and the mapped name serves as both the cache key and the table's own name. Any failure
     * is wrapped by ExceptionHandler.asIllegalState.
     */
    public synchronized <V> Table<V> createTable(String name, boolean isDuplicateFiltered) {
        try {
            if (name == null) {
                name = "new table";
            }
            Map<String, String> uniqueMapping = NAME_GENERATOR.createUniqueMapping(
                    Sets.newHashSet(name), tables.asMap().keySet());
            String finalName = uniqueMapping.get(name);
            Table<V> table = new Table<>(finalName, isDuplicateFiltered);
            tables.put(finalName, table);
            return table;
        } catch (Exception e){
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    /**
     * Returns true only when no table with that name was present.
     */
    public synchronized boolean dropTable(String name) {
        return tables.asMap().remove(name) == null;
    }

    public <V> Table<V> getTable(String name) {
        return (Table<V>)tables.getIfPresent(name);
    }

    public Collection<Table<?>> getTables() {
        return tables.asMap().values();
    }

    public Collection<String> getTableNames(){
        return tables.asMap().keySet();
    }

}
