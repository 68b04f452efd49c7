/*
 * Imports an uploaded molecule stream into a simple database as a monitored task and waits for its
 * result. A molecule provider is built from the stream, then the task manager runs a task that
 * imports either into the whole database or into a fixed target table, copies the result's config
 * name and table into the progress data and reports success.
 */
package beldetia.jchem.simpledb.resources;

import beldetia.jchem.importer.util.ImportAdapter;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.simpledb.v2.DatabaseHandler;
import beldetia.jchem.simpledb.v2.DatabaseProvider;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;

import java.io.InputStream;

public abstract class AbstractSimpleDbImportAdapter implements ImportAdapter {

    protected abstract TaskManager getTaskManager();

    protected abstract String getTargetTableName();

    protected abstract DatabaseProvider getDbProvider();

    protected abstract String getDbConfigName();

    /**
     * Resolves the database on each call from the provider and config name supplied by the
     * subclass.
     */
    protected DatabaseHandler getDbHandler() {
        return getDbProvider().getDatabase(getDbConfigName());
    }

    @Override
    public ImportResultResponse importMolecules(final ImportParameters importParameters, InputStream inputStream,
            Long contentLength, TaskProgress<? extends UpdatingImportProgress> currentProgress, final boolean waitForInputStreamReading) throws Exception {

        ImportMoleculeProvider molProvider = ImportMoleculeProviderFactory.getMoleculeProvider(inputStream, contentLength, importParameters, getTaskManager());
        // get() blocks the caller until the submitted task finishes, so the returned response is
        // the task's import result.
        return getTaskManager().submit(
        (provider, progress)
        -> {
            ImportResultResponse result = null;
            String tagetTableName = getTargetTableName();
            // A null target table means the database handler decides the target; otherwise the
            // name is also written into the import parameters before importing into that table.
            if (tagetTableName == null) {
                // The third argument is the negation of waitForInputStreamReading.
                result = getDbHandler().importData(provider, importParameters, !waitForInputStreamReading);
            } else {
                importParameters.setTableName(tagetTableName);
                result = getDbHandler().getTable(tagetTableName).importData(provider, importParameters, !waitForInputStreamReading);
            }
            ((UpdatingImportProgress) progress.getData()).setDbConfigName(result.getDbConfigName());
            ((UpdatingImportProgress) progress.getData()).setTable(result.getTable());
            // The progress data was updated with the result's config name and table before success
            // is reported.
            return TaskResult.success(result, progress);
        }, molProvider, currentProgress, importParameters.getMonitorId(), true)
                .get().getReturnValue();
    }

    @Override
    public double getMaxUploadPercent() {
        // Delegates to the database handler resolved for the current config name.
        return getDbHandler().getMaxUploadPercent();
    }

}
