package beldetia.jchem.ws2base.dto;

import java.io.Serializable;

/**
 * Where a molecule comes from: its database, table and row id.
 */
public class ChProcessResultItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String db;
    private String table;
    /**
     * Null until set; the field mapper writes it as the "cd_id" of the molecule's output row, or
     * leaves cd_id out when there is no process result.
     */
    private Integer rowId;

    public void setDb(String db) {
        this.db = db;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public Integer getRowId() {
        return rowId;
    }

    public void setRowId(Integer rowId) {
        this.rowId = rowId;
    }
}
