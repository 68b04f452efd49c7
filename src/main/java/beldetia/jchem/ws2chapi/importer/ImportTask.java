package beldetia.jchem.ws2chapi.importer;

import beldetia.jchem.monitor.api.BackgroundTask;

/**
 * A deferred step of an import, started on demand.
 *
 * @param <V> result value type
 * @param <P> progress-data type
 */
@FunctionalInterface
public interface ImportTask<V, P> {

    /**
     * Submits the step and returns it.
     *
     * @param waitFor the task the step has to wait for, or null
     */
    BackgroundTask<V, P> submitParallel(BackgroundTask<?, P> waitFor);
}
