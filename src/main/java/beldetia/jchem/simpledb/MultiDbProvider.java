/*
 * Acts as a DatabaseProvider that delegates to other providers, tried from highest to lowest
 * priority, and answers with the first one that resolves a database name. Providers come from the
 * constructors or add and are held in a synchronized sorted set. The name "temp" is mapped to null
 * before delegating. getName lists the member names, and the provider's own priority is fixed at
 * 0.
 */
package beldetia.jchem.simpledb;

import beldetia.jchem.simpledb.v2.DatabaseHandler;
import beldetia.jchem.simpledb.v2.DatabaseProvider;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiDbProvider implements DatabaseProvider {

    private static final Logger LOG = LoggerFactory.getLogger(MultiDbProvider.class);

    /**
     * The set is ordered by getPriority, highest first, with null priorities last; providers of
     * equal priority are kept, in an arbitrary but fixed order.
     */
    private final Set<DatabaseProvider> dbProviders = Collections.synchronizedSet(new TreeSet<DatabaseProvider>(Ordering.<Integer> natural().reverse().nullsLast().onResultOf(new Function<DatabaseProvider, Integer>() {
        @Override
        public Integer apply(DatabaseProvider dbProvider) {
            // The result is the sort key, so a provider's priority must not change while it sits
            // in the set: the TreeSet positioned it by this value when it was inserted.
            return dbProvider.getPriority();
        }
    }).compound(Ordering.arbitrary())));

    /**
     * Starts empty, so getDatabase and getMatchingDbProvider throw IllegalStateException until a
     * provider is added.
     */
    public MultiDbProvider() {
    }

    public MultiDbProvider(DatabaseProvider... dbProviders) {
        this(Lists.newArrayList(dbProviders));
    }

    /**
     * Every element must be non-null, because the set's comparator calls getPriority on it during
     * insertion.
     */
    public MultiDbProvider(Collection<DatabaseProvider> dbProviders) {
        this.dbProviders.addAll(dbProviders);
    }

    /**
     * Adding the same instance twice has no effect, because the comparator returns 0 for an object
     * compared with itself.
     */
    public void add(DatabaseProvider dbProvider) {
        dbProviders.add(dbProvider);
    }

    /**
     * Only "temp" is rewritten, to null, and that null is what the delegates receive. Every other
     * name, including null, passes through unchanged.
     */
    public String getDbConfigName(String databaseName) {
        return "temp".equals(databaseName) ? null : databaseName;
    }

    @Override
    public DatabaseHandler getDatabase(String databaseName) {
        // Providers are tried highest priority first. An exception from one is logged at debug
        // level and the next is tried, and whatever the first non-throwing provider returns is
        // passed back as is.
        for (DatabaseProvider dbProvider : dbProviders) {
            try {
                DatabaseHandler dbHandler = dbProvider.getDatabase(getDbConfigName(databaseName));
                LOG.info("Database '{}' has been found in provider {}", databaseName, dbProvider.getName());
                return dbHandler;
            } catch (Exception e) {
                LOG.debug("Could not find database '{}' in provider {}: {}", databaseName, dbProvider.getName(), e.getMessage());
            }
        }
        throw new IllegalStateException("No database found by name: " + databaseName);
    }

    public DatabaseProvider getMatchingDbProvider(String databaseName) {
        for (DatabaseProvider dbProvider : dbProviders) {
            try {
                // Unlike getDatabase, this also calls listTables, so a provider whose handler
                // cannot list its tables is skipped. The provider is returned and the handler
                // obtained here is dropped.
                dbProvider.getDatabase(getDbConfigName(databaseName)).listTables();
                LOG.info("Database '{}' has been found in provider {}", databaseName, dbProvider.getName());
                return dbProvider;
            } catch (Exception e) {
                LOG.debug("Could not find database '{}' in provider {}: {}", databaseName, dbProvider.getName(), e.getMessage());
            }
        }
        throw new IllegalStateException("No database found by name: " + databaseName);
    }

    @Override
    public String getName() {
        // Names are joined in priority order, e.g. "MultiDbProvider[a,b]".
        return "MultiDbProvider[" + Joiner.on(",").join(Iterables.transform(dbProviders, new Function<DatabaseProvider, String>() {
            @Override
            public String apply(DatabaseProvider input) {
                return input.getName();
            }
        })) + "]";
    }

    @Override
    public int getPriority() {
        // The value is 0 regardless of member priorities. Inside another MultiDbProvider this
        // instance therefore sorts after positive priorities and before negative and null ones.
        return 0;
    }
}
