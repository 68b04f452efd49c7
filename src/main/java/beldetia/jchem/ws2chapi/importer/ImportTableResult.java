package beldetia.jchem.ws2chapi.importer;

import beldetia.jchem.monitor.api.BackgroundTask;

import java.util.concurrent.ExecutionException;

/**
 * The result of the table step of an import: the target table and the deferred data import.
 *
 * @param <T> target type
 * @param <P> progress-data type
 */
public class ImportTableResult<T, P> {

    private T table;
    /**
     * The data import does not start when this is set, only when waitForNextTask submits it.
     */
    private ImportTask<ImportResult<P>, P> nextTask;

    public T getTable() {
        return table;
    }

    public void setTable(T table) {
        this.table = table;
    }

    public ImportTask<ImportResult<P>, P> getNextTask() {
        return nextTask;
    }

    public void setNextTask(ImportTask<ImportResult<P>, P> nextTask) {
        this.nextTask = nextTask;
    }

    /**
     * Submits the data import and waits for its result; null when there is no import task.
     */
    public ImportResult<P> waitForNextTask(BackgroundTask<?, P> waitFor) throws InterruptedException, ExecutionException {
        // Blocks the calling thread until the data import is done; its failure comes out as
        // ExecutionException.
        return (nextTask != null) ? nextTask.submitParallel(waitFor).waitForResult() : null;
    }
}
