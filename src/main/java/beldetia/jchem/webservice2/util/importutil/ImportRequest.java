/*
 * Carries the state that the steps of a chained import pass along: each step reads what earlier
 * steps set and adds its own, so values stay null (or false) until a step sets them. The type
 * parameters let the same holder name any kind of target table, progress data and import
 * parameters. The setters store the given references as they are.
 */
package beldetia.jchem.webservice2.util.importutil;

import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.webservice2.util.importutil.importformat.AnalyzedImportSource;
import beldetia.jchem.webservice2.util.importutil.importformat.ImportSupplier;

/**
 * The input that ImportMol's chained tasks share: the source, the parameters, the analysed
 * import, the target table and the task to wait for.
 */
public class ImportRequest<T_TargetRef, T_ProgressState, T_ImportParameters> {
    private ImportSupplier importsupplier;
    private T_ImportParameters parameters;
    private boolean createNew;
    private AnalyzedImportSource analyzedImport;
    private T_TargetRef table;
    /**
     * Its progress type must be T_ProgressState, so it can only refer to a task that reports into
     * the same kind of progress as this import; it stays null until set.
     */
    private BackgroundTask<?, T_ProgressState> waitFor;

    public ImportSupplier getImportsupplier() {
        return importsupplier;
    }

    public void setImportsupplier(ImportSupplier importSupplier) {
        this.importsupplier = importSupplier;
    }

    public T_ImportParameters getParameters() {
        return parameters;
    }

    public void setParameters(T_ImportParameters parameters) {
        this.parameters = parameters;
    }

    public boolean isCreateNew() {
        return createNew;
    }

    public void setCreateNew(boolean createNew) {
        this.createNew = createNew;
    }

    public AnalyzedImportSource getAnalyzedImport() {
        return analyzedImport;
    }

    public void setAnalyzedImport(AnalyzedImportSource analyzedImport) {
        this.analyzedImport = analyzedImport;
    }

    public T_TargetRef getTable() {
        return table;
    }

    public void setTable(T_TargetRef table) {
        this.table = table;
    }

    public BackgroundTask<?, T_ProgressState> getWaitFor() {
        return waitFor;
    }

    public void setWaitFor(BackgroundTask<?, T_ProgressState> waitFor) {
        this.waitFor = waitFor;
    }
}
