package beldetia.jchem.monitor.api;

/**
 * The work of a background task: computes a result from its input and reports into a progress.
 *
 * @param <I> input type
 * @param <V> result value type
 * @param <P> progress-data type
 */
@FunctionalInterface
public interface MonitoredCallable<I, V, P> {

    /**
     * Runs on a TaskManager pool thread; an exception thrown here fails the task's future.
     */
    TaskResult<V> call(I input, TaskProgress<? extends P> progress) throws Exception;
}
