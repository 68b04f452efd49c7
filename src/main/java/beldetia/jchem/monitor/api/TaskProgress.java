package beldetia.jchem.monitor.api;

/**
 * The progress of a background task: its progress data, cancellation and end.
 *
 * @param <P> progress-data type
 */
public interface TaskProgress<P> {

    /**
     * Null for progresses that were created without data.
     */
    P getData();

    boolean isCancelled();

    /**
     * Marks the overall progress finished, once the given task (if not null) has ended.
     */
    void finish(BackgroundTask<?, ?> waitFor);
}
