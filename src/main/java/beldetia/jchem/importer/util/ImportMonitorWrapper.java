/*
 * Forwards each import event to an internal ImportProgressMonitor and then calls the inherited
 * updateProgress, so the UpdatingImportProgress view follows the monitor's counts. cancelTask is
 * the one event that does not trigger an update. The getters read straight from the monitor.
 */
package beldetia.jchem.importer.util;

import beldetia.jchem.importer.ImportMonitor;
import beldetia.jchem.importer.ImportProgressMonitor;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;

import java.util.List;

/**
 * Acts as an {@link ImportMonitor} that keeps its {@link UpdatingImportProgress} state updated.
 */
public class ImportMonitorWrapper extends UpdatingImportProgress implements ImportMonitor {

    /**
     * Holds the actual counts, ids and exceptions; being transient, it is left out when this
     * progress object is serialized.
     */
    private transient ImportProgressMonitor importState = new ImportProgressMonitor();

    @Override
    public void beginTask(String name) {
        importState.beginTask(name);
        updateProgress();
    }

    @Override
    public void incFailed(int failedCount) {
        importState.incFailed(failedCount);
        updateProgress();
    }

    @Override
    public void addException(int index, Exception e) {
        importState.addException(index, e);
        updateProgress();
    }

    @Override
    public void duplicatedIds(List<Integer> duplicatedIds) {
        importState.duplicatedIds(duplicatedIds);
        updateProgress();
    }

    @Override
    public void importedIds(List<Integer> importedIds) {
        importState.importedIds(importedIds);
        updateProgress();
    }

    @Override
    public void cancelTask() {
        // Only flags cancellation, which isCanceled then reports; no progress update is pushed
        // here.
        importState.cancelTask();
    }

    @Override
    public void finishTask() {
        importState.finishTask();
        updateProgress();
    }

    /**
     * @return the current import state
     */
    public ImportProgressMonitor getCurrentState() {
        return importState;
    }

    /**
     * @return true, if importing is aborted
     */
    @Override
    public boolean isCanceled() {
        return importState.isCanceled();
    }

    protected List<Integer> getDuplicated() {
        return importState.getDuplicated();
    }

    protected int getFailed() {
        return importState.getFailed();
    }

    public List<Integer> getImported() {
        return importState.getImported();
    }


}
