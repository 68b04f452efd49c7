package beldetia.jchem.ws2common.dto;

/**
 * Answer of a data operation: a message and the row id concerned.
 */
public class DataOperationResult {

    private String message;
    private Integer rowId;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRowId(Integer rowId) {
        this.rowId = rowId;
    }
}
