package beldetia.jchem.monitor.api;

/**
 * Listens to the changes of a task progress.
 *
 * @param <P> progress-data type
 */
public interface ProgressListener<P> {

    /**
     * Receives the whole progress, so its data and its cancelled state are both readable.
     */
    void onProgressChanged(TaskProgress<? extends P> task);
}
