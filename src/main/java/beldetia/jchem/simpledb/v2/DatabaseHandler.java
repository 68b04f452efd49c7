package beldetia.jchem.simpledb.v2;

import beldetia.jchem.ws2common.dto.TableInfo;

import java.util.Map;

/**
 * One named database: its tables, which can be looked up, listed and dropped.
 */
public interface DatabaseHandler extends ImportCapable {

    String getDatabaseName();

    /**
     * Looked up by the same table names that listTables answers as keys.
     */
    TableHandler getTable(String tableName);

    /**
     * Table name to table info.
     */
    Map<String, TableInfo> listTables();

    void drop(String tableName);
}
