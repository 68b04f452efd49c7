/*
 * Keeps in-memory databases by name in a synchronized, insertion-ordered map and hands out a new
 * handler for each request. A default database named TEMP is created at construction and is used
 * whenever a null name is requested.
 */
package beldetia.jchem.simpledb.inmemory;

import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.simpledb.v2.DatabaseHandler;
import beldetia.jchem.simpledb.v2.DatabaseProvider;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class InMemoryDatabaseProvider implements DatabaseProvider {
    private static final String DEFALT_DB_NAME = "TEMP";
    private final Map<String, Database> databases = Collections.synchronizedMap(Maps.newLinkedHashMap());
    private final TaskManager taskManager;

    @Autowired
    public InMemoryDatabaseProvider(TaskManager taskManager) {
        this.taskManager = taskManager;
        createDatabase(DEFALT_DB_NAME);
    }

    @Override
    public DatabaseHandler getDatabase(String databaseName) {
        return new InMemoryDatabaseHandler(databaseName, getDatabaseIfExists(databaseName), this,
                taskManager);
    }

    Database getDatabaseIfExists(String databaseName) {
        // An unknown name fails checkState, so callers get IllegalStateException.
        Database database = databases.get(databaseName == null ? DEFALT_DB_NAME : databaseName);
        Preconditions.checkState(database != null, "No database found by name: %s", databaseName);
        return database;
    }

    public void createDatabase(String databaseName) {
        // Putting an existing name replaces that database along with all its tables.
        databases.put(databaseName, new Database(databaseName));
    }

    @Override
    public String getName() {
        // The identity hash keeps names distinct between provider instances.
        return "InMemoryDatabaseProvider" + System.identityHashCode(this);
    }

    @Override
    public int getPriority() {
        return Integer.MIN_VALUE;
    }
}
