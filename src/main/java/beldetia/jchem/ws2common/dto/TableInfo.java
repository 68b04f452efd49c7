package beldetia.jchem.ws2common.dto;

/**
 * Description of a table: its name, its database-side info and its meta data.
 */
public class TableInfo {

    private String name;
    /**
     * Has no getter; only meta can be replaced after construction.
     */
    private DbTableInfo dbTableInfo;
    private TableMeta meta;

    public TableInfo(String name, DbTableInfo dbTableInfo, TableMeta meta) {
        this.name = name;
        this.dbTableInfo = dbTableInfo;
        this.meta = meta;
    }

    public String getName() {
        return name;
    }

    public TableMeta getMeta() {
        return meta;
    }

    public void setMeta(TableMeta meta) {
        this.meta = meta;
    }
}
