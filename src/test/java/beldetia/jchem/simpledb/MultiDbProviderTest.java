/*
 * Checks that a provider combining two in-memory providers of the same kind, sharing one task
 * manager, still searches the second one.
 */
package beldetia.jchem.simpledb;

import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.simpledb.inmemory.InMemoryDatabaseProvider;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Finding a database among several providers.
 */
public class MultiDbProviderTest {

    @Test
    public void keepsProvidersOfEqualPriority() {
        TaskManager taskManager = new TaskManager();
        InMemoryDatabaseProvider first = new InMemoryDatabaseProvider(taskManager);
        InMemoryDatabaseProvider second = new InMemoryDatabaseProvider(taskManager);
        second.createDatabase("OTHER");
        // OTHER exists only in the second provider, so this lookup succeeds only if both providers
        // are kept.
        MultiDbProvider providers = new MultiDbProvider(first, second);
        assertEquals("OTHER", providers.getDatabase("OTHER").getDatabaseName());
    }
}
