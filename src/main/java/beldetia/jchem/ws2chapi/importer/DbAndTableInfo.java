package beldetia.jchem.ws2chapi.importer;

import beldetia.jchem.ws2common.dto.TableInfo;

/**
 * The target of a relational-table import: a database configuration and a table in it.
 */
public class DbAndTableInfo {

    /**
     * Immutable pair; updateTarget copies both parts into the progress object's volatile fields.
     */
    private final String dbConfigName;
    private final TableInfo tableInfo;

    public DbAndTableInfo(String dbConfigName, TableInfo tableInfo) {
        this.dbConfigName = dbConfigName;
        this.tableInfo = tableInfo;
    }

    public String getDbConfigName() {
        return dbConfigName;
    }

    public TableInfo getTableInfo() {
        return tableInfo;
    }
}
