package beldetia.jchem.ws2chapi.importer;

import beldetia.jchem.monitor.api.UpdatingProgress;

/**
 * Progress data with a percentage (0 to 100) and a target that the task publishes once known.
 *
 * @param <T> target type
 */
public abstract class UpdatingPercentProgress<T> extends UpdatingProgress {

    /**
     * Volatile so a poller sees the latest value; it is stored as given, so keeping it within 0 to
     * 100 is up to the caller.
     */
    private volatile double progress;

    /**
     * Publishes the target of the task (e.g. the table an import created).
     */
    public abstract void updateTarget(T targetRef);

    public void setProgress(double percent) {
        this.progress = percent;
    }

    public double getProgress() {
        return progress;
    }
}
