package beldetia.jchem.ws2chapi.importer;

import beldetia.jchem.importer.ImportProgressMonitor;
import beldetia.jchem.ws2common.dto.TableInfo;

import java.util.List;

/**
 * Progress data of an import: the import state (imported and duplicated ids, failures, begun,
 * finished or cancelled), the target table and database, and the counts its pollers see.
 */
public class UpdatingImportProgress extends UpdatingPercentProgress<DbAndTableInfo> {

    // transient: observers see the counts below, not the ids and exceptions
    private final transient ImportProgressMonitor state = new ImportProgressMonitor();

    /**
     * Volatile, since the import thread writes these while pollers read them.
     */
    private volatile String dbConfigName;
    private volatile TableInfo table;

    // refreshed by updateProgress
    private volatile int imported;
    private volatile int duplicated;
    private volatile int failed;
    private volatile ImportProgressMonitor.ProgressState status = ImportProgressMonitor.ProgressState.CREATED;

    @Override
    public void updateTarget(DbAndTableInfo targetRef) {
        setDbConfigName(targetRef.getDbConfigName());
        setTable(targetRef.getTableInfo());
    }

    public void setDbConfigName(String dbConfigName) {
        this.dbConfigName = dbConfigName;
    }

    public void setTable(TableInfo table) {
        this.table = table;
    }

    /**
     * The import state behind the counts; ImportMonitorWrapper answers its own.
     */
    protected ImportProgressMonitor getCurrentState() {
        return state;
    }

    /**
     * Copies the counts and the status of the current import state, so observers see them.
     */
    protected void updateProgress() {
        // The fields are written one by one without a lock, so a poller may see counts from two
        // different updates mixed.
        ImportProgressMonitor current = getCurrentState();
        imported = current.getImported().size();
        duplicated = current.getDuplicated().size();
        failed = current.getFailed();
        status = current.getState();
    }

    /**
     * Every mutator changes the state first and refreshes the published copy after, so observers
     * never see a count ahead of the state.
     */
    public void beginTask(String name) {
        state.beginTask(name);
        updateProgress();
    }

    public void incFailed(int failedCount) {
        state.incFailed(failedCount);
        updateProgress();
    }

    public void addException(int index, Exception e) {
        state.addException(index, e);
        updateProgress();
    }

    public void duplicatedIds(List<Integer> duplicatedIds) {
        state.duplicatedIds(duplicatedIds);
        updateProgress();
    }

    public void importedIds(List<Integer> importedIds) {
        state.importedIds(importedIds);
        updateProgress();
    }

    public void cancelTask() {
        state.cancelTask();
        updateProgress();
    }

    public void finishTask() {
        state.finishTask();
        updateProgress();
    }

    /**
     * Asks the monitor itself, not the copied status field.
     */
    public boolean isCanceled() {
        return state.isCanceled();
    }
}
