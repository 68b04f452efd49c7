package beldetia.jchem.ws2chapi.importer;

import beldetia.jchem.monitor.api.BackgroundTask;

import java.util.concurrent.ExecutionException;

/**
 * The result of the data import: the optional post-processing task.
 *
 * @param <P> progress-data type
 */
public class ImportResult<P> {

    /**
     * Null when there is no post-processing; waitForNextTask then returns null at once.
     */
    private ImportTask<Void, P> nextTask;

    public ImportTask<Void, P> getNextTask() {
        return nextTask;
    }

    public void setNextTask(ImportTask<Void, P> nextTask) {
        this.nextTask = nextTask;
    }

    /**
     * Submits the post-processing task, if any, and waits until it is done.
     */
    public Void waitForNextTask(BackgroundTask<?, P> waitFor) throws InterruptedException, ExecutionException {
        return (nextTask != null) ? nextTask.submitParallel(waitFor).waitForResult() : null;
    }
}
