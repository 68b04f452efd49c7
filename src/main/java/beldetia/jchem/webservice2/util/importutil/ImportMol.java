/*
 * Runs a molecule import as a chain of monitored tasks: a table-creation task analyses the source
 * and creates or fetches the target, its next task imports the records through the
 * GenericImportApi, and that task's next task is whatever post-processing the API returns. Each
 * entry point builds an ImportSupplier and a DefaultTypeResolver from the parameters' property
 * mappings, then submits the first task and waits only for it. One ImportRequest object is shared
 * by both tasks and carries the analysed source, the table and the task to wait for from one stage
 * to the next.
 */
package beldetia.jchem.webservice2.util.importutil;

import beldetia.jchem.importer.source.ImportSource;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.importer.util.PercentProgressCallback;
import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.MonitoredCallable;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.webservice2.util.importapi.GenericImportApi;
import beldetia.jchem.webservice2.util.importutil.importformat.AnalyzedImportSource;
import beldetia.jchem.webservice2.util.importutil.importformat.ByteSourceImportSupplier;
import beldetia.jchem.webservice2.util.importutil.importformat.ImportSupplier;
import beldetia.jchem.webservice2.util.importutil.importformat.InputStreamImportSupplier;
import beldetia.jchem.webservice2.util.importutil.importformat.MoleculeProviderImportSupplier;
import beldetia.jchem.ws2chapi.importer.CommonImportParameters;
import beldetia.jchem.ws2chapi.importer.ImportResult;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;
import beldetia.jchem.ws2chapi.importer.UpdatingPercentProgress;
import beldetia.jchem.ws2common.dto.PropertyMapping;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.TypeResolver;

import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;

import java.io.InputStream;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportMol<T_TargetRef, T_ProgressState extends UpdatingPercentProgress<T_TargetRef>, T_ImportParameters extends CommonImportParameters> {
    private static final Logger LOG = LoggerFactory.getLogger(ImportMol.class);
    
    private final TaskManager taskManager;
    private final GenericImportApi<T_TargetRef, T_ProgressState, T_ImportParameters> importApi;

    public ImportMol(TaskManager taskManager, GenericImportApi<T_TargetRef, T_ProgressState, T_ImportParameters> importApi) {
        this.taskManager = taskManager;
        this.importApi = importApi;
    }
    
    /**
     * Blocks through all three stages: importDataAsync returns after table creation,
     * waitForNextTask(null) on its result then runs the import, and the second call waits on
     * whatever follows the import; the table reference is returned at the end.
     */
    public T_TargetRef importDataFully(InputStream in, Long contentLength, T_ImportParameters importParameters,
            TaskProgress<? extends T_ProgressState> currentProgress,
            boolean createNew) throws Exception {
        ImportTableResult<T_TargetRef, T_ProgressState> importTableResult = importDataAsync(in, contentLength, importParameters, currentProgress, createNew);
        ImportResult<T_ProgressState> importResult = importTableResult.waitForNextTask(null);
        importResult.waitForNextTask(null);
        return importTableResult.getTable();
    }
    
    /**
     * Same staged wait as the stream overload, for a ByteSource.
     */
    public T_TargetRef importDataFully(ByteSource in, Long contentLength, T_ImportParameters importParameters,
            TaskProgress<? extends T_ProgressState> currentProgress,
            boolean createNew) throws Exception {
        ImportTableResult<T_TargetRef, T_ProgressState> importTableResult = importDataAsync(in, contentLength, importParameters, currentProgress, createNew);
        ImportResult<T_ProgressState> importResult = importTableResult.waitForNextTask(null);
        importResult.waitForNextTask(null);
        return importTableResult.getTable();
    }
    
    /**
     * Same staged wait for molecules taken from a provider.
     */
    public T_TargetRef importDataFully(ImportMoleculeProvider provider, T_ImportParameters importParameters,
            TaskProgress<? extends T_ProgressState> currentProgress,
            boolean createNew) throws Exception {
        ImportTableResult<T_TargetRef, T_ProgressState> importTableResult = importDataAsync(provider, importParameters, currentProgress, createNew);
        ImportResult<T_ProgressState> importResult = importTableResult.waitForNextTask(null);
        importResult.waitForNextTask(null);
        return importTableResult.getTable();
    }
    
    public ImportTableResult<T_TargetRef, T_ProgressState> importDataAsync(InputStream in, Long contentLength, T_ImportParameters importParameters,
            TaskProgress<? extends T_ProgressState> progress, 
            boolean createNew) throws Exception {
        
        // The resolver is built per call, so the property mappings in these parameters decide
        // display types only for this import.
        TypeResolver typeResolver = new DefaultTypeResolver(importParameters.getPropertyMappings());
        ImportSupplier importSupplier = new InputStreamImportSupplier(in, contentLength, importParameters.getLookAheadBufferSize(), importParameters.getProvidedInputFormat(), importParameters.fragmentStructures(), typeResolver);
        
        return importDataAsync(importSupplier, importParameters, progress, createNew);
    }
    
    public ImportTableResult<T_TargetRef, T_ProgressState> importDataAsync(ByteSource in, Long contentLength, T_ImportParameters importParameters,
            TaskProgress<? extends T_ProgressState> progress,
            boolean createNew) throws Exception {
        
        TypeResolver typeResolver = new DefaultTypeResolver(importParameters.getPropertyMappings());
        // Unlike the InputStream path, no look-ahead buffer size is passed here.
        ImportSupplier importSupplier = new ByteSourceImportSupplier(in, contentLength, importParameters.getProvidedInputFormat(), importParameters.fragmentStructures(), typeResolver);
        
        return importDataAsync(importSupplier, importParameters, progress, createNew);
    }
    
    /**
     * Leaves the statistics order untouched when there are no statistics or no mappings; otherwise
     * the order is the mapping list's property names, in list order, as a lazy transformed view.
     */
    private void setOrderOfProperties(PropertiesStatistics stats, T_ImportParameters importParameters) {
        if (stats == null || importParameters.getPropertyMappings() == null) {
            return;
        }
        stats.setOrderOfProperties(Lists.transform(importParameters.getPropertyMappings(), (PropertyMapping mapping) -> mapping.getPropertyName()));
    }
    
    public ImportTableResult<T_TargetRef, T_ProgressState> importDataAsync(final ImportMoleculeProvider provider, final T_ImportParameters importParameters,
            TaskProgress<? extends T_ProgressState> progress, 
            boolean createNew) throws Exception {
        
        // Must run before the resolver below reads getPropertyMappings, since it works on the same
        // parameters object using the provider's column headers.
        PropertyStatistics2HeaderInfo.extractPropertyMapping(provider.getColumnHeaders(), importParameters);

        TypeResolver typeResolver = new DefaultTypeResolver(importParameters.getPropertyMappings());
        // Only this path hands in asynchronous statistics, whose updates run on the task manager's
        // executor.
        ImportSupplier importSupplier = new MoleculeProviderImportSupplier(provider, typeResolver, new AsyncPropertiesStatistics(taskManager.getExecutor()));
        
        return importDataAsync(importSupplier, importParameters, progress, createNew);
    }
    
    /**
     * Common path for all entry points: supplier, parameters and createNew go into a new request,
     * so each call has its own shared state.
     */
    public ImportTableResult<T_TargetRef, T_ProgressState> importDataAsync(
            ImportSupplier importSupplier, 
            T_ImportParameters importParameters,
            TaskProgress<? extends T_ProgressState> progress, 
            boolean createNew
            ) throws Exception {
        
        ImportRequest<T_TargetRef, T_ProgressState, T_ImportParameters> input = new ImportRequest<>();
        
        input.setImportsupplier(importSupplier);
        input.setParameters(importParameters);
        input.setCreateNew(createNew);
        
        // Waits just for the table-creation task; the import itself starts only when the caller
        // asks the returned result for its next task.
        return taskManager
                .submit(getTableCreateTask(), input, progress, importParameters.getMonitorId(), true)
                .waitForResult();
    }
    
    private MonitoredCallable<ImportRequest<T_TargetRef, T_ProgressState, T_ImportParameters>, ImportTableResult<T_TargetRef, T_ProgressState>, T_ProgressState> getTableCreateTask() {
        return (input, progress) -> {
            ImportTableResult<T_TargetRef, T_ProgressState> result = new ImportTableResult<>();

            // Analysing the source may take long; its progress goes through a
            // PercentProgressCallback scaled to 100.0, and the API's post-process percent is
            // passed along.
            AnalyzedImportSource analyzedImport = input.getImportsupplier().getImportSource(
                    new PercentProgressCallback<>(progress, 100.0),
                    importApi.getPostProcessPercent(),
                    taskManager.getExecutor());
            input.setAnalyzedImport(analyzedImport);
            
            // Checked after the potentially long analysis so a cancelled request never creates or
            // touches a table. Until the import task takes the source over, a failure closes it.
            try {
                if (progress.isCancelled()) {
                    throw new CancellationException("Import task was cancelled!");
                }

                result.setTable(
                        importApi.createOrGetTable(analyzedImport.getFormatInfo(), 
                                input.getParameters(), 
                                input.isCreateNew()));
            } catch (Exception e) {
                analyzedImport.getSource().close();
                throw e;
            }
            // Stored on the shared request because the import task reads the target from there,
            // not from this result.
            input.setTable(result.getTable());
            
            // From here the progress state refers to the chosen target.
            progress.getData().updateTarget(result.getTable());

            // Deferred: nothing imports until this function is called; the waitFor task it
            // receives is kept on the request for the import and post-process stages.
            result.setNextTask(waitFor -> {
                input.setWaitFor(waitFor);
                return taskManager.submit(getImportTask(), input, progress, input.getParameters().getMonitorId());
            });

            return TaskResult.success(result, progress);
        };
    }
    
    /**
     * Obtains a MonitoredCallable that imports molecule data into the target table.
     */
    private MonitoredCallable<ImportRequest<T_TargetRef, T_ProgressState, T_ImportParameters>, ImportResult<T_ProgressState>, T_ProgressState> getImportTask() {
        return (input, inputParseProgress) -> {
            LOG.info("importData to {}", input.getTable());

            // The source was opened during analysis; from here this task owns it and closes it in
            // the finally block whatever the outcome.
            ImportSource importSource = input.getAnalyzedImport().getSource();
            try {
                PropertiesStatistics fullPropertiesStatistics = importApi.doImport(input.getTable(), importSource, inputParseProgress, input.getAnalyzedImport().getFormatInfo(), input.getParameters());
                // doImport may return null statistics; validation and ordering are then skipped,
                // the latter by setOrderOfProperties' own check.
                if (fullPropertiesStatistics != null) {
                    fullPropertiesStatistics.validateDisplayTypes();
                }

                ImportResult<T_ProgressState> result = new ImportResult<>();
                setOrderOfProperties(fullPropertiesStatistics, input.getParameters());

                result.setNextTask(importApi.getPostProcessTask(fullPropertiesStatistics, input.getWaitFor(), inputParseProgress, input.getParameters()));
                // With no post-process task the import is the last stage, so progress is finished
                // here against the waitFor task.
                if (result.getNextTask() == null) {
                    inputParseProgress.finish(input.getWaitFor());
                }

                return TaskResult.success(result, inputParseProgress);
            }
            finally {
                // Errors from close are dropped so they cannot replace the import's result or its
                // exception.
                try {
                    importSource.close();
                } catch (Exception e) { }
            }
        };
    }
    
}
