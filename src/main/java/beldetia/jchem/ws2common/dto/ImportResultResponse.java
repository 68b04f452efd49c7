/*
 * Carries the answer of an import back to the caller: the database configuration name, the
 * TableInfo of the table written into, and the ids of the post-processing task and of its monitor.
 */
package beldetia.jchem.ws2common.dto;

/**
 * Answer of an import: the database and table imported into, and the post-processing task.
 */
public class ImportResultResponse {

    private String dbConfigName;
    private TableInfo table;
    private String postProcessTaskId;
    private String postProcessMonitorId;

    public String getDbConfigName() {
        return dbConfigName;
    }

    public void setDbConfigName(String dbConfigName) {
        this.dbConfigName = dbConfigName;
    }

    public TableInfo getTable() {
        return table;
    }

    public void setTable(TableInfo table) {
        this.table = table;
    }

    /**
     * The two post-processing ids have setters but no getters in this class.
     */
    public void setPostProcessTaskId(String postProcessTaskId) {
        this.postProcessTaskId = postProcessTaskId;
    }

    public void setPostProcessMonitorId(String postProcessMonitorId) {
        this.postProcessMonitorId = postProcessMonitorId;
    }
}
