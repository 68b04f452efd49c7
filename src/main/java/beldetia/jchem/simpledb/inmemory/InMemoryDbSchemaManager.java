/*
 * Keeps per-table schema state outside Table itself. Guava caches with weak keys map each table,
 * compared by identity, to its property statistics and its field labels. Empty entries are created
 * on first access and dropped once the table is garbage collected. Importers feed statistics and
 * labels in through update and updateAll. Filtering reads them back through the type provider and
 * value extractor, and listHeaders turns them into column headers.
 */
package beldetia.jchem.simpledb.inmemory;

import beldetia.jchem.simpledb.conditions.predicate.ValueExtractor;
import beldetia.jchem.simpledb.conditions.simple.TypeProvider;
import beldetia.jchem.webservice2.util.importutil.DefaultTypeResolver;
import beldetia.jchem.webservice2.util.importutil.PropertyStatistics2HeaderInfo;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.util.DataTypeUtils;
import beldetia.jchem.ws2common.dto.FieldSource;
import beldetia.jchem.ws2common.dto.FieldType;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.PropertyType;
import beldetia.jchem.ws2common.importer.TypeResolver;
import beldetia.struc.Molecule;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutionException;

class InMemoryDbSchemaManager {

    private static final TypeResolver TYPE_RESOLVER = new DefaultTypeResolver();

    /**
     * The loader never fails, so the exception-unwrapping paths around get only pass on unexpected
     * failures.
     */
    private static final LoadingCache<Table<?>, PropertiesStatistics> STATS = CacheBuilder.newBuilder().weakKeys()
            .build(new CacheLoader<Table<?>, PropertiesStatistics>() {
                @Override
                public PropertiesStatistics load(Table<?> table) throws Exception {
                    return new PropertiesStatistics();
                }
            });

    /**
     * Maps field name to display label, kept in insertion order.
     */
    private static final LoadingCache<Table<?>, Map<String, String>> LABEL_CACE = CacheBuilder.newBuilder().weakKeys()
            .build(new CacheLoader<Table<?>, Map<String, String>>() {
                @Override
                public Map<String, String> load(Table<?> key) throws Exception {
                    return Maps.newLinkedHashMap();
                }
            });



    /**
     * The two fixed fields have fixed types. Any other field takes its type from the database type
     * recorded in the statistics. A field that was never recorded, or whose database type is
     * outside the five handled, raises IllegalArgumentException.
     */
    public static TypeProvider getTypeProvider(final Table<?> table) {
        return fieldName -> {
            if (InMemoryDatabaseConstants.ID_FIELD.equals(fieldName)) {
                return Integer.class;
            } else if (InMemoryDatabaseConstants.STRUCTURE_FIELD.equals(fieldName)) {
                return Molecule.class;
            } else {
                try {
                    PropertyType propertyType = STATS.get(table).getPropertyType(fieldName);
                    if (propertyType != null) {
                        switch (propertyType.getDbType()) {
                            case BOOLEAN:
                                return Boolean.class;
                            case DATETIME:
                                return Date.class;
                            case DOUBLE:
                                return Double.class;
                            case INT:
                                return Integer.class;
                            case STRING:
                                return String.class;
                            default:
                                throw new IllegalArgumentException("Cannot determine type for: " + fieldName);

                        }
                    } else {
                        throw new IllegalArgumentException("Cannot determine type for field: " + fieldName);
                    }
                } catch (UncheckedExecutionException e) {
                    throw (RuntimeException) e.getCause();
                } catch (ExecutionException e) {
                    throw ExceptionHandler.asIllegalState(e.getCause());
                }
            }
        };
    }

    /**
     * Entries pair the row id with its molecule. The fixed fields return the id or the molecule
     * itself. Other fields come from the molecule's additional data, and strings are converted by
     * DataTypeUtils to the type the type provider reports. For example, a field recorded as INT
     * passes Integer.class. An absent key or a null value gives null.
     */
    public static ValueExtractor<Map.Entry<Integer,ChMolecule>> getValueExtractor(final Table<?> table) {
        return (entry,key) -> {
            if (InMemoryDatabaseConstants.ID_FIELD.equals(key)) {
                return (Comparable)entry.getKey();
            } else if (InMemoryDatabaseConstants.STRUCTURE_FIELD.equals(key)) {
                return (Comparable)entry.getValue();
            } else {
                ChMolecule mol = entry.getValue();
                if (mol.getAdditionalData().containsKey(key)) {
                    Object value = mol.getAdditionalData().get(key);
                    if (value instanceof String) {
                        // A string in a field the statistics don't know makes getType throw, so
                        // extraction fails instead of returning null.
                        value = DataTypeUtils.getValue((String)value, getTypeProvider(table).getType(key));
                    }
                    if (value != null) {
                        if (value instanceof Comparable) {
                            return (Comparable) value;
                        } else {
                            throw new IllegalArgumentException("Cannot filter on field: " + key);
                        }
                    }
                }
            }
            return null;
        };
    }

    /**
     * Only statistics are discarded; labels stay until the table itself is collected.
     */
    public static void invalidate(Table<?> table) throws ExecutionException {
        if (table == null) {
            return;
        }
        STATS.invalidate(table);
    }

    public static void update(Table<?> table, String key, Object value) throws ExecutionException {
        update(table, key, null, value);
    }

    /**
     * The statistics infer the type from the value through TYPE_RESOLVER. A null label keeps any
     * earlier label.
     */
    public static void update(Table<?> table, String key, String label, Object value) throws ExecutionException {
        STATS.get(table).update(key, value, TYPE_RESOLVER);
        storeLabel(table, key, label);
    }

    public static void update(Table<?> table, String key, PropertyType type) throws ExecutionException {
        update(table, key, null, type);
    }

    /**
     * Records the given database type, display type and maximum length instead of inferring them.
     */
    public static void update(Table<?> table, String key, String label, PropertyType type) throws ExecutionException {
        STATS.get(table).update(key, type.getDbType(), type.getDisplayType(), type.getMaxLength());
        storeLabel(table, key, label);
    }

    private static void storeLabel(Table<?> table, String key, String label) throws ExecutionException {
        if (label == null) {
            return;
        }
        LABEL_CACE.get(table).put(key, label);
    }

    public static void updateAll(Table<?> table, PropertiesStatistics stats) throws ExecutionException {
        STATS.get(table).updateAll(stats);
    }

    public static PropertiesStatistics getStatistics(Table<?> table) throws ExecutionException {
        return STATS.get(table);
    }

    public static Map<String, HeaderInfo> listHeaders(Table<?> table) {
        Map<String, HeaderInfo> result = Maps.newLinkedHashMap();
        // The id and structure headers appear only once the table has rows. They come first
        // because the map keeps insertion order, and headers built from the statistics follow
        // them.
        if (table.size() > 0) {
            HeaderInfo cdId = new HeaderInfo();
            cdId.setName(InMemoryDatabaseConstants.ID_FIELD);
            cdId.setCanSort(true);
            cdId.setCanEdit(false);
            cdId.setType(FieldType.ID);
            cdId.setSource(FieldSource.DATABASE_JCHEM);
            result.put(InMemoryDatabaseConstants.ID_FIELD, cdId);

            HeaderInfo structure = new HeaderInfo();
            structure.setName(InMemoryDatabaseConstants.STRUCTURE_FIELD);
            structure.setCanSort(false);
            structure.setCanEdit(true);
            structure.setType(FieldType.STRUCTURE);
            structure.setSource(FieldSource.DATABASE_JCHEM);
            result.put(InMemoryDatabaseConstants.STRUCTURE_FIELD, structure);
        }
        try {
            PropertiesStatistics stats = getStatistics(table);
            result.putAll(PropertyStatistics2HeaderInfo.getHeaders(stats));

            // Every header, the fixed ones included, gets its stored label, or null when none was
            // stored.
            for (HeaderInfo header : result.values()) {
                header.setLabel(LABEL_CACE.get(table).get(header.getName()));
            }
            return result;
        } catch (UncheckedExecutionException e) {
            throw (RuntimeException) e.getCause();
        } catch (ExecutionException e) {
            throw ExceptionHandler.asIllegalState(e);
        }

    }
}
