package beldetia.jchem.ws2common.dto;

import com.google.common.collect.Maps;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * A change of table rows: insert a structure, update or delete a row by its id, delete the rows
 * a filter selects, or clear the table.
 */
public class DataOperation {

    /**
     * The kinds of data operation.
     */
    public enum OperationType {
        INSERT,
        UPDATE,
        DELETE,
        CLEAR
    }

    /**
     * Settings of a data operation.
     */
    public static class Settings {

        /** Insert each fragment of the structure as its own row. */
        private boolean fragmented;

        public boolean isFragmented() {
            return fragmented;
        }
    }

    private OperationType operationType;
    private String structure;
    /** The row id; "cd_id" is accepted in the request as well. */
    @SerializedName(value = "rowId", alternate = {"cd_id"})
    private Integer rowId;
    private DbFilter filter;
    /**
     * Null when the request gives no settings; check it before calling isFragmented.
     */
    private Settings settings;
    /**
     * A linked map, so the additional data keeps insertion order.
     */
    private Map<String, Object> additionalData = Maps.newLinkedHashMap();

    public OperationType getOperationType() {
        return operationType;
    }

    public String getStructure() {
        return structure;
    }

    public Integer getRowId() {
        return rowId;
    }

    public DbFilter getFilter() {
        return filter;
    }

    public Settings getSettings() {
        return settings;
    }

    public Map<String, Object> getAdditionalData() {
        return additionalData;
    }
}
