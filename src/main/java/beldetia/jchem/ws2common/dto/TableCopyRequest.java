package beldetia.jchem.ws2common.dto;

/**
 * Copy of table rows: source and target database and table, the monitor, and the search options
 * and filter that select the rows to copy.
 */
public class TableCopyRequest {

    /**
     * Source and target may name different databases and tables.
     */
    private String sourceDbConfigName;
    private String sourceTableName;
    private String targetDbConfigName;
    private String targetTableName;
    private String monitorId;
    /**
     * May be null, unlike the filter, whose getter creates an empty one.
     */
    private MolSearchOptions searchOptions;
    private DbFilter filter;

    public String getSourceDbConfigName() {
        return sourceDbConfigName;
    }

    public String getSourceTableName() {
        return sourceTableName;
    }

    public String getTargetDbConfigName() {
        return targetDbConfigName;
    }

    public String getTargetTableName() {
        return targetTableName;
    }

    public String getMonitorId() {
        return monitorId;
    }

    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    /**
     * @return the filter, never null (an empty filter copies all rows)
     */
    public DbFilter getFilter() {
        if (filter == null) {
            filter = new DbFilter();
        }
        return filter;
    }
}
