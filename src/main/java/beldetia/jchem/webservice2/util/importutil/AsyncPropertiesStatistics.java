/*
 * Collects property statistics off the calling thread: each non-null update becomes a task on the
 * given executor that detects the value's type and records it. Reads of the property list or of a
 * property's type first block until every submitted update has finished. A counter of pending
 * tasks ties the two sides together.
 */
package beldetia.jchem.webservice2.util.importutil;

import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.PropertyType;
import beldetia.jchem.ws2common.importer.TypeResolver;
import beldetia.jchem.ws2common.importer.TypeResolverResult;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncPropertiesStatistics extends PropertiesStatistics {
    private static final Logger LOG = LoggerFactory.getLogger(AsyncPropertiesStatistics.class);

    /**
     * Counts tasks submitted but not yet finished; await returns once the count is back to zero,
     * or at once when it is already zero.
     */
    private static class CountingLock {
        private int lockedCount = 0;

        public synchronized void lock() {
            ++lockedCount;
        }

        public synchronized void unlock() {
            --lockedCount;
            if (lockedCount == 0)
                notifyAll();
            else if (lockedCount < 0)
                throw new IllegalStateException("unlock() without lock()");
        }

        public synchronized void await() {
            while (lockedCount > 0) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                    // An interrupt ends the wait early, so callers may then read statistics while
                    // updates are still running; the interrupt is kept for them to see.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    private final CountingLock lock = new CountingLock();
    private final ExecutorService executor;

    public AsyncPropertiesStatistics(ExecutorService executor)
    {
        this.executor = executor;
    }

    /**
     * The count is raised before submission so that a reader arriving before the task starts still
     * waits for it; if the executor rejects the task, the count is lowered again so await cannot
     * hang.
     */
    private void submitWithLock(Runnable task) {
        lock.lock();
        try {
            executor.submit(() -> {
                try {
                    task.run();
                }
                finally {
                    lock.unlock();
                }
            });
        }
        catch (RuntimeException e) {
            lock.unlock();
            throw e;
        }
    }

    @Override
    public void update(String key, Object value, TypeResolver typeResolver) {
        if (value == null)
            return;

        // The length is computed here, on the caller's thread, and captured by the task.
        final int valueLength = value == null ? 0 : value.toString().length();

        submitWithLock(() -> {
            TypeResolverResult determinedType = detectType(key, value, typeResolver);
            processNewType(key, determinedType.getType(), valueLength);
        });
    }

    @Override
    public List<String> getPropertyList() {
        lock.await();
        return super.getPropertyList();
    }

    @Override
    public PropertyType getPropertyType(String key) {
        lock.await();
        return super.getPropertyType(key);
    }
}
