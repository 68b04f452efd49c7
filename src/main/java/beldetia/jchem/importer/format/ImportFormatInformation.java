/*
 * Collects, across all molecules of an import, a mapping from property keys to generated column
 * names along with value statistics for each key. The analyzer passes each molecule's properties
 * to extractAdditionalMappingInfo. Afterwards getAdditionalDataColumnOptions pairs each mapped
 * column name with the type and maximum length from the statistics, which getSqlTypeIdType and
 * estimatedLength turn into a JDBC type and a column size.
 */
package beldetia.jchem.importer.format;

import beldetia.jchem.importer.util.SQLUniqueNameGenerator;
import beldetia.jchem.importer.util.UniqueNameGenerator;
import beldetia.jchem.webservice2.util.importutil.AsyncPropertiesStatistics;
import beldetia.jchem.ws2base.util.database.SqlTypes;
import beldetia.jchem.ws2common.dto.DBColumnOptions;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.PropertyDbType;
import beldetia.jchem.ws2common.importer.PropertyType;
import beldetia.jchem.ws2common.importer.TypeResolver;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extract format information from the imported data.<br />
 */
public class ImportFormatInformation {

    private static final Logger LOG = LoggerFactory.getLogger(ImportFormatInformation.class);
    /**
     * Insertion order keeps the columns in the order their keys were first added.
     */
    private final Map<String, String> propertiesToColumnsMap = Maps.newLinkedHashMap();
    private final PropertiesStatistics propStat;
    private final TypeResolver typeResolver;
    private String fileFormat;

    public ImportFormatInformation(TypeResolver typeResolver, ExecutorService executor) {
        // Without an executor the statistics are updated synchronously; with one, an asynchronous
        // variant receives it.
        this(typeResolver, executor == null ? new PropertiesStatistics() : new AsyncPropertiesStatistics(executor));
    }

    public ImportFormatInformation(TypeResolver typeResolver, PropertiesStatistics propStat) {
        this.typeResolver = typeResolver;
        this.propStat = propStat;
    }

    /**
     * Registers column names first, then updates the statistics for each key in the order the
     * property view returns them.
     */
    public void extractAdditionalMappingInfo(MoleculeProperties prop) throws Exception {
        Set<String> propKeys = prop.getAttributeKeys();
        addToPropertiesToColumnMap(propKeys);
        for (String key : propKeys) {
            propStat.update(key, prop.getAttribute(key), typeResolver);
        }
    }

    private void addToPropertiesToColumnMap(Set<String> propKeys) throws Exception {
        Set<String> keys = Sets.newLinkedHashSet();
        keys.addAll(propKeys);
        // Only when at least one key is new: a mapping is generated for all keys of this molecule
        // and merged, so already mapped keys in this set also take the newly generated names.
        if (!propertiesToColumnsMap.keySet().containsAll(keys)) {
            Map<String, String> additionalMapping = JCHEM_SQL_UNIQUE_NAME_GENERATOR.createUniqueMapping(keys);
            propertiesToColumnsMap.putAll(additionalMapping);
        }
    }

    /**
     * Builds one column per mapped key, taking the label from the key, the name from the mapping,
     * and type, display type and size from the statistics.
     */
    public List<DBColumnOptions> getAdditionalDataColumnOptions() {
        List<DBColumnOptions> result = Lists.newArrayList();
        for (Map.Entry<String, String> entry : propertiesToColumnsMap.entrySet()) {
            DBColumnOptions column = new DBColumnOptions();
            String columnKey = entry.getKey();
            column.setLabel(columnKey);
            column.setName(entry.getValue());
            PropertyType propType = propStat.getPropertyType(columnKey);
            int sqlTypeId = getSqlTypeIdType(propStat.getPropertyType(columnKey));
            column.setTypeName(SqlTypes.getUnifiedTypeName(sqlTypeId));
            column.setDisplayType(propType.getDisplayType());
            column.setSize(estimatedLength(propType.getMaxLength()));
            result.add(column);
        }
        return result;
    }

    public static int getSqlTypeIdType(PropertyType propType) {
        return getSqlTypeIdType(propType.getDbType(), propType.getMaxLength());
    }

    /**
     * Any type not listed falls to the string case, where the padded length decides: 455 gives 500
     * and stays VARCHAR, while 456 gives 501 and becomes CLOB.
     */
    public static int getSqlTypeIdType(PropertyDbType type, int length) {
        Preconditions.checkArgument(type != null, "Type must not be null!");
        switch (type) {
            case INT:
                return Types.INTEGER;
            case DOUBLE:
                return Types.DOUBLE;
            case BLOB:
                return Types.BLOB;
            case BOOLEAN:
                return Types.BOOLEAN;
            case DATETIME:
                return Types.DATE;
            default:
                if (estimatedLength(length) > 500) {
                    return Types.CLOB;
                } else {
                    return Types.VARCHAR;
                }

        }

    }

    /**
     * Null gives 256 and zero gives 1; otherwise a 10% margin is added and truncated, so 10
     * becomes 11 and 455 becomes 500.
     */
    public static int estimatedLength(Integer length) {
        if (length == null) {
            return 256;
        } else {
            return new Double((length == 0) ? 1 : (1.1 * length)).intValue();
        }
    }

    /**
     * Produces "column=property;" for each mapping entry in insertion order.
     */
    public String getFieldConnections() {
        StringBuilder sb = new StringBuilder();
        for (String key : propertiesToColumnsMap.keySet()) {//NOSONAR
            sb.append(propertiesToColumnsMap.get(key) + "=" + key + ";");
        }
        LOG.debug("columnMap [" + sb.toString() + "]");
        return sb.toString();
    }

    public void setFileFormat(String format) {
        this.fileFormat = format;
    }

    public String getFileFormat() {
        return this.fileFormat;
    }

    public Map<String, String> getPropertiesToColumnsMap() { return propertiesToColumnsMap;}


    public PropertiesStatistics getPropertiesStatistic(){
        return propStat;
    }

    private static final Map<String, String> REPLACEMENTS = Maps.newHashMap();

    static {
        REPLACEMENTS.put("^ul", "1ul");
        REPLACEMENTS.put("^cr", "1cr");
        REPLACEMENTS.put("^md_", "1md_");
        REPLACEMENTS.put("_ul", "_1ul");
        REPLACEMENTS.put("_cr", "_1cr");
        REPLACEMENTS.put("_md_", "_1md_");

    }

    /**
     * One static generator, built from the replacement table above, serves every instance.
     */
    public final static UniqueNameGenerator JCHEM_SQL_UNIQUE_NAME_GENERATOR = new SQLUniqueNameGenerator(30, REPLACEMENTS);
}
