/*
 * Holds the options shared by every import as a plain mutable bean; ImportData extends it with the
 * structures or a server file path and the fuse partition size. Each field starts as the Java
 * default (null or false) until its setter runs, so readers must expect unset values.
 */
package beldetia.jchem.ws2common.dto;

import java.util.List;
import java.util.Map;

/**
 * Parameters of an import: target table, monitor, property mappings, input format and the
 * duplicate filtering and fragmentation switches.
 */
public class ImportParameters {

    private String monitorId;
    private String tableName;
    private Map<String, Object> additionalData;
    /**
     * Typed as a bare Object, unlike the additionalData map, so it can hold any shape of value the
     * caller supplies.
     */
    private Object additionalBatchData;
    /**
     * Null until set; the getter hands back the stored list itself, so changes to it are seen
     * here.
     */
    private List<PropertyMapping> columnMappings;
    /**
     * Primitive flags, so duplicate filtering and fragmentation are off unless set to true.
     */
    private boolean duplicateFiltering;
    private String inputFormat;
    /**
     * Boxed so that null can mean "not given", which a primitive int could not tell apart from a
     * real 0.
     */
    private Integer lookAheadBufferSize;
    private boolean fragmented;

    public String getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * @return data merged into the target table's meta data, may be null
     */
    public Map<String, Object> getAdditionalData() {
        return additionalData;
    }

    public Object getAdditionalBatchData() {
        return additionalBatchData;
    }

    public void setAdditionalBatchData(Object additionalBatchData) {
        this.additionalBatchData = additionalBatchData;
    }

    public List<PropertyMapping> getColumnMappings() {
        return columnMappings;
    }

    public void setColumnMappings(List<PropertyMapping> columnMappings) {
        this.columnMappings = columnMappings;
    }

    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    public void setDuplicateFiltering(boolean duplicateFiltering) {
        this.duplicateFiltering = duplicateFiltering;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }

    public Integer getLookAheadBufferSize() {
        return lookAheadBufferSize;
    }

    public void setLookAheadBufferSize(Integer lookAheadBufferSize) {
        this.lookAheadBufferSize = lookAheadBufferSize;
    }

    public boolean isFragmented() {
        return fragmented;
    }

    public void setFragmented(boolean fragmented) {
        this.fragmented = fragmented;
    }
}
