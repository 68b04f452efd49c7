package beldetia.jchem.monitor.api;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A task submitted to the {@link TaskManager}: a future of its {@link TaskResult}, with an id.
 *
 * @param <V> the value the task returns
 * @param <P> the progress-data type the task reports into
 */
public interface BackgroundTask<V, P> extends Future<TaskResult<V>> {

    /**
     * A random UUID per task. The TaskManager keys task progresses by it, so
     * createPollableMonitorForTask can find them.
     */
    String getTaskId();

    /**
     * Blocks until the task ended and returns its value; a failure of the task is thrown as an
     * ExecutionException carrying the cause.
     */
    V waitForResult() throws InterruptedException, ExecutionException;
}
