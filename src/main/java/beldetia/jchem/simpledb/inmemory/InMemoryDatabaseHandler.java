/*
 * Serves one in-memory database by name. Table lookups, listings and drops go through the Database
 * it was given, and each call to getTable wraps the table in a new handler. Imports instead create
 * a fresh table through the provider and hand it to an import target. Looking up a missing table
 * raises IllegalArgumentException.
 */
package beldetia.jchem.simpledb.inmemory;

import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.simpledb.v2.DatabaseHandler;
import beldetia.jchem.simpledb.v2.ImportCapable;
import beldetia.jchem.simpledb.v2.TableHandler;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.dto.TableInfo;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutionException;

class InMemoryDatabaseHandler implements DatabaseHandler {
    private final String databaseName;
    private final Database database;
    private final InMemoryDatabaseProvider databaseProvider;
    private final TaskManager taskManager;

    InMemoryDatabaseHandler(String databaseName, Database database, InMemoryDatabaseProvider databaseProvider, TaskManager taskManager) {
        this.databaseName = databaseName;
        this.database = database;
        this.databaseProvider = databaseProvider;
        this.taskManager = taskManager;
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public TableHandler getTable(String tableName) {
        return new InMemoryTableHandler(databaseName, getTableIfExists(tableName),
                taskManager);
    }

    /**
     * Unchecked cast: every table is treated as holding ChMolecule values.
     */
    private Table<ChMolecule> getTableIfExists(String tableName) {
        Table<ChMolecule> table = database.getTable(tableName);
        if (table == null) {
            throw new IllegalArgumentException("Table " + tableName + " in " + databaseName + " database does not exist.");
        }
        return table;
    }

    @Override
    public Map<String, TableInfo> listTables() {
        Map<String, TableInfo> tableInfoMap = Maps.newHashMap();
        Collection<String> tableNames = database.getTableNames();
        // Each name is looked up again, so a table evicted between listing the names and this
        // lookup raises IllegalArgumentException.
        for (String name: tableNames) {
            tableInfoMap.put(name, getTableInfo(name));
        }
        return tableInfoMap;
    }

    private TableInfo getTableInfo(String tableName) {
        return getTableIfExists(tableName).getTableInfo();
    }

    @Override
    public void drop(String tableName) {
        // Statistics are discarded before the table is removed. invalidate ignores a null table,
        // so dropping an unknown name does nothing. Causes of cache failures are rethrown
        // unwrapped or as IllegalStateException.
        try {
            InMemoryDbSchemaManager.invalidate(database.getTable(tableName));
            database.dropTable(tableName);
        } catch (UncheckedExecutionException e) {
            throw (RuntimeException)e.getCause();
        } catch (ExecutionException e) {
            throw ExceptionHandler.asIllegalState(e.getCause());
        }
    }

    private ImportCapable getImportTarget(ImportParameters importParams) {
        Preconditions.checkArgument(importParams.getTableName() != null, "Name must be provided for new table!");
        // The database is fetched again through the provider, where a null name resolves to the
        // default database. createTable may give the table a different, unique name, and the
        // response reports the table's own info.
        Table<ChMolecule> table = databaseProvider.getDatabaseIfExists(databaseName).createTable(
                importParams.getTableName(), importParams.isDuplicateFiltering());
        return new InMemoryImportCapable(databaseName, table, taskManager);

    }

    @Override
    public ImportResultResponse importData(ImportMoleculeProvider molProvider, ImportParameters importParams, boolean async) {
        // The import always lands in a newly created table.
        return getImportTarget(importParams).importData(molProvider, importParams, async);
    }

    @Override
    public double getMaxUploadPercent() {
        return 100;
    }
}
