/*
 * Converts between per-column header descriptions (HeaderInfo keyed by name) and property
 * statistics, and derives property mappings for import parameters. getStats maps each header's
 * field type to a database type, a display type and a maximum length, and getHeaders maps
 * statistics back to editable headers in the statistics' property order. The
 * extractPropertyMapping overloads build one PropertyMapping per header, first rebuilding
 * statistics from those headers so that structure-like columns can be tagged. The round trip is
 * lossy: ID and BIGINTEGER come back as INTEGER, DOUBLE_FIXED as DOUBLE, BINARY as B64_BINARY, and
 * every structure-like type as MOLECULE.
 */
package beldetia.jchem.webservice2.util.importutil;

import beldetia.jchem.ws2chapi.importer.CommonImportParameters;
import beldetia.jchem.ws2common.dto.FieldType;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.PropertyMapping;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.PropertyDbType;
import beldetia.jchem.ws2common.importer.PropertyDisplayType;
import beldetia.jchem.ws2common.importer.PropertyType;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class PropertyStatistics2HeaderInfo {

    /**
     * A header's own maximum length wins whenever it is non-null, even 0; only a null falls back
     * to the per-type default.
     */
    private static int getMaxLength(Integer maxLength, int defaultValue) {
        return maxLength != null ? maxLength : defaultValue;
    }

    /**
     * Statistics are keyed by the header's name, not by the map key. Headers with a null type are
     * skipped, and COMPLEX and UNKNOWN add no entry.
     */
    public static PropertiesStatistics getStats(Map<String, HeaderInfo> headers) {
        PropertiesStatistics stats = new PropertiesStatistics();
        for (Map.Entry<String, HeaderInfo> entry : headers.entrySet()) {
            HeaderInfo header = entry.getValue();
            String key = header.getName();
            Integer maxLength = header.getMaxLength();

            if (header.getType() != null) {
                switch (header.getType()) {
                    // Example: a TEXT header with no maximum length is recorded as
                    // STRING/TEXT/1024; with maximum length 80 it is recorded with 80.
                    case TEXT:
                        stats.update(key, PropertyDbType.STRING,
                                PropertyDisplayType.TEXT, getMaxLength(maxLength, 1024));
                        break;
                    case INTEGER:
                        stats.update(key, PropertyDbType.INT,
                                PropertyDisplayType.NUMBER, getMaxLength(maxLength, 0));
                        break;
                    // BIGINTEGER shares the INT database type with INTEGER, so getHeaders cannot
                    // tell them apart later.
                    case BIGINTEGER:
                        stats.update(key, PropertyDbType.INT,
                                PropertyDisplayType.NUMBER, getMaxLength(maxLength, 0));
                        break;
                    case DOUBLE:
                        stats.update(key, PropertyDbType.DOUBLE,
                                PropertyDisplayType.NUMBER, getMaxLength(maxLength, 0));
                        break;
                    case DOUBLE_FIXED:
                        stats.update(key, PropertyDbType.DOUBLE,
                                PropertyDisplayType.NUMBER, getMaxLength(maxLength, 0));
                        break;
                    case DATETIME:
                        stats.update(key, PropertyDbType.DATETIME,
                                PropertyDisplayType.DATETIME, getMaxLength(maxLength, 0));
                        break;
                    case BOOLEAN:
                        stats.update(key, PropertyDbType.BOOLEAN,
                                PropertyDisplayType.BOOLEAN, getMaxLength(maxLength, 0));
                        break;

                    // Stored as STRING, while BINARY below is stored as BLOB; both are displayed
                    // as BASE64.
                    case B64_BINARY:
                        stats.update(key, PropertyDbType.STRING,
                                PropertyDisplayType.BASE64, getMaxLength(maxLength, 1024));
                        break;

                    // Links default to 512 characters, half the TEXT and B64_BINARY default.
                    case LINK:
                        stats.update(key, PropertyDbType.STRING,
                                PropertyDisplayType.LINK, getMaxLength(maxLength, 512));
                        break;
                    case CHART:
                        stats.update(key, PropertyDbType.BLOB,
                                PropertyDisplayType.CHART, getMaxLength(maxLength, 0));
                        break;
                    case BINARY:
                        stats.update(key, PropertyDbType.BLOB,
                                PropertyDisplayType.BASE64, getMaxLength(maxLength, 0));
                        break;
                    case IMAGE:
                        stats.update(key, PropertyDbType.BLOB,
                                PropertyDisplayType.IMAGE, getMaxLength(maxLength, 0));
                        break;
                    // No statistics entry means getHeaders produces no header for this column and
                    // extractPropertyMapping finds no type for it.
                    case COMPLEX:
                        break;
                    // All four structure-like types collapse to BLOB/STRUCTURE;
                    // extractPropertyMapping relies on that display type to tag mappings.
                    case STRUCTUREDATA:
                    case MOLECULE:
                    case STRUCTURE:
                    case EXPLODED_MOLECULE:
                        stats.update(key, PropertyDbType.BLOB,
                                PropertyDisplayType.STRUCTURE, getMaxLength(maxLength, 0));
                        break;
                    case ID:
                        stats.update(key, PropertyDbType.INT,
                                PropertyDisplayType.NUMBER, getMaxLength(maxLength, 0));
                        break;
                    case UNKNOWN:
                        break;
                    // Any FieldType constant without its own case aborts the whole conversion
                    // here.
                    default:
                        throw new IllegalStateException("Unhandled data type: "
                                + header.getType());
                }
            }
        }
        return stats;
    }

    /**
     * Builds editable header infos from the collected property statistics.
     */
    public static Map<String, HeaderInfo> getHeaders(PropertiesStatistics stats) {

        // A linked map keeps the order given by getPropertyList.
        Map<String, HeaderInfo> result = Maps.newLinkedHashMap();
        for (String propName : stats.getPropertyList()) {
            HeaderInfo hi = new HeaderInfo();
            hi.setName(propName);
            // Every generated header is editable; only DATETIME, BOOLEAN, NUMBER and TEXT columns
            // are also marked sortable.
            hi.setCanEdit(true);

            PropertyType stat = stats.getPropertyType(propName);

            hi.setMaxLength(stat.getMaxLength());

            // A null display type leaves the header type unset, whereas a display type without a
            // case becomes UNKNOWN.
            if (stat.getDisplayType() != null) {
                switch (stat.getDisplayType()) {
                    case BASE64:
                        hi.setType(FieldType.B64_BINARY);
                        break;
                    case CHART:
                        hi.setType(FieldType.CHART);
                        break;
                    case DATETIME:
                        hi.setType(FieldType.DATETIME);
                        hi.setCanSort(true);
                        break;
                    case BOOLEAN:
                        hi.setType(FieldType.BOOLEAN);
                        hi.setCanSort(true);
                        break;
                    case IMAGE:
                        hi.setType(FieldType.IMAGE);
                        break;
                    case LINK:
                        hi.setType(FieldType.LINK);
                        break;
                    // NUMBER picks DOUBLE or INTEGER from the database type; any other database
                    // type leaves the field type unset but still sortable.
                    case NUMBER:
                        if (PropertyDbType.DOUBLE.equals(stat.getDbType())) {
                            hi.setType(FieldType.DOUBLE);
                        } else if (PropertyDbType.INT.equals(stat.getDbType())) {
                            hi.setType(FieldType.INTEGER);
                        }
                        hi.setCanSort(true);
                        break;
                    case TEXT:
                        hi.setType(FieldType.TEXT);
                        hi.setCanSort(true);
                        break;
                    // STRUCTURE, MARKUSH and REACTION all become MOLECULE.
                    case STRUCTURE:
                    case MARKUSH:
                    case REACTION:
                        hi.setType(FieldType.MOLECULE);
                        break;

                    default:
                        hi.setType(FieldType.UNKNOWN);
                        break;

                }
            }
            result.put(propName, hi);
        }
        return result;
    }

    /**
     * Null statistics do nothing; otherwise headers are built first and then turned into mappings.
     */
    public static void extractPropertyMapping(PropertiesStatistics propStat, CommonImportParameters importParameters) {
        if (propStat == null) {
            return;
        }
        extractPropertyMapping(getHeaders(propStat), importParameters);
    }

    /**
     * Null headers do nothing. A parameter object whose mapping list is null fails with a
     * NullPointerException naming its class.
     */
    public static void extractPropertyMapping(Map<String, HeaderInfo> columnHeaders, CommonImportParameters importParameters) {
        if (columnHeaders == null) {
            return;
        }
        Preconditions.checkNotNull(importParameters.getPropertyMappings(), 
                "ImportParameters must contain property mapping: %s!", importParameters.getClass());
        
        // New mappings are appended, so calling this twice on the same parameters adds each
        // mapping twice.
        importParameters.getPropertyMappings().addAll(extractPropertyMapping(columnHeaders));
    }
    
    /**
     * Builds headers from the statistics; the overload below then rebuilds statistics from those
     * headers to classify the columns.
     */
    public static List<PropertyMapping> extractPropertyMapping(PropertiesStatistics propStat) {

        
        return extractPropertyMapping(getHeaders(propStat));
    }

    public static List<PropertyMapping> extractPropertyMapping(Map<String, HeaderInfo> columnHeaders) {
        
        // A null header map yields an empty, modifiable list.
        List<PropertyMapping> propertyMappings = Lists.newArrayList();

        if (columnHeaders == null) {
            return propertyMappings;
        }
        PropertiesStatistics propStat = getStats(columnHeaders);
        for (Map.Entry<String, HeaderInfo> entry : columnHeaders.entrySet()) {
            // The type is looked up by map key, while getStats keyed entries by header name, so a
            // type is found only when the two agree.
            PropertyType type = propStat.getPropertyType(entry.getKey());
            PropertyMapping propertyMapping = new PropertyMapping();
            // Property name and column name both take the header's name; label and database column
            // name are copied as they are.
            propertyMapping.setPropertyName(entry.getValue().getName());
            propertyMapping.setColumnName(entry.getValue().getName());
            propertyMapping.setColumnLabel(entry.getValue().getLabel());
            propertyMapping.setDbColumnName(entry.getValue().getDbColumnName());
            // Only the STRUCTURE display type sets the mapping type; every other mapping keeps its
            // type unset.
            if (type != null && type.getDisplayType() != null) {
                switch (type.getDisplayType()) {
                    case STRUCTURE:
                        propertyMapping.setType(PropertyDisplayType.STRUCTURE);
                        break;
                    default:
                        break;
                }
            }
            propertyMappings.add(propertyMapping);
        }
        return propertyMappings;
    }
}
