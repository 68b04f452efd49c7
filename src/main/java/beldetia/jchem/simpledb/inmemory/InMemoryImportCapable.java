/*
 * Imports molecules into one in-memory table as a background task. importData copies extra
 * metadata onto the table and creates or resets the progress record under the request's monitor
 * id. It then submits a task that streams molecules from the provider into the table through an
 * output-stream adapter, records property statistics and labels with the schema manager, and marks
 * progress complete. The response is built right after submission from the table's current info,
 * and a synchronous call waits for the task before returning it.
 */
package beldetia.jchem.simpledb.inmemory;

import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.importer.util.ImportMonitorWrapper;
import beldetia.jchem.importer.util.ImportProgressCallback;
import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.simpledb.v2.ImportCapable;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.PropertyType;

import com.beldetia.connect.common.dto.BatchResult;
import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class InMemoryImportCapable implements ImportCapable {
    private static final Logger LOG = LoggerFactory.getLogger(InMemoryImportCapable.class);
    private final String databaseName;
    private final Table<ChMolecule> table;
    private final TaskManager taskManager;

    InMemoryImportCapable(String databaseName, Table<ChMolecule> table, TaskManager taskManager) {
        this.databaseName = databaseName;
        this.table = table;
        this.taskManager = taskManager;
    }

    @Override
    public ImportResultResponse importData(final ImportMoleculeProvider molProvider, final ImportParameters importParams, boolean async) {
        try {
            String monitorId = importParams.getMonitorId();
            // The metadata is merged into the table's existing metadata, and keys already present
            // are overwritten.
            if (importParams.getAdditionalData() != null) {
                table.getMeta().getAdditionalData().putAll(importParams.getAdditionalData());
            }

            @SuppressWarnings("unchecked")
            TaskProgress<? extends UpdatingImportProgress> progress =
                    taskManager.<Void, UpdatingImportProgress>createOrResetProgress(ImportMonitorWrapper.class, monitorId);

            BackgroundTask<Void, UpdatingImportProgress> submitResult = taskManager.submit(
                    (moleculeProvider, taskProgress) -> {
                        insert(table, moleculeProvider,
                                new ImportProgressCallback(taskProgress, 100));
                        taskProgress.getData().setProgress(100);
                        taskProgress.finish(null);
                        return TaskResult.success(null, taskProgress);
                    }, molProvider, progress, monitorId);
            LOG.info("import task submitted: {}", submitResult.getTaskId());
            // The response is built right after submission, so in async mode the table info
            // reflects whatever had been inserted at that moment, possibly nothing.
            ImportResultResponse response = generateResponse();

            progress.getData().setTable(response.getTable());

            // Only synchronous callers block until the import task finishes. Failures anywhere in
            // this method are wrapped by ExceptionHandler.asIllegalState.
            if (!async) {
                    submitResult.waitForResult();
            }

            return response;
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    public double getMaxUploadPercent() {
        return 100;
    }

    /**
     * Headers are read from the provider before the molecules are written. For each property in
     * the returned statistics, a matching header supplies its label; otherwise the property is
     * recorded without one. Null statistics leave the schema unchanged. The stream is closed even
     * when writing fails.
     */
    private static void insert(Table<ChMolecule> table, ImportMoleculeProvider molProvider, ImportCallback callback) throws Exception{
        InMemoryTableOutputStream out = new InMemoryTableOutputStream(table, callback);
        try {
            Map<String, HeaderInfo> columnHeaders = molProvider.getColumnHeaders();
            PropertiesStatistics stats = molProvider.writeMolecules(out, callback);

            if (stats != null) {
                for (String propertyKey : stats.getPropertyList()) {
                    PropertyType prop = stats.getPropertyType(propertyKey);
                    HeaderInfo header = columnHeaders.get(propertyKey);
                    if (header == null) {
                        InMemoryDbSchemaManager.update(out.getData(), propertyKey, prop);
                    } else {
                        InMemoryDbSchemaManager.update(out.getData(), propertyKey, header.getLabel(), prop);
                    }
                }
            }
        } finally {
            out.close();
        }
    }

    private ImportResultResponse generateResponse() {
        ImportResultResponse response = new ImportResultResponse();
        response.setDbConfigName(databaseName);
        response.setTable(table.getTableInfo());
        return response;
    }

    /**
     * Adapter that turns each written molecule into a table insert and reports the outcome to the
     * import callback. flush and close do nothing because all the data lives in the table.
     */
    private static class InMemoryTableOutputStream implements MoleculeOutputStream {
        private final Table<ChMolecule> table;
        private final ImportCallback callback;

        InMemoryTableOutputStream(Table<ChMolecule> table, ImportCallback callback) {
            this.table = table;
            this.callback = callback;
        }

        @Override
        public void write(ChMolecule m, Map<String, BatchResult<?>> preCalculatedFields) throws Exception {
            final int id = table.insert(m);
            // Without a callback, rows are still inserted but nothing is reported.
            if (callback != null) {
                // negative ids mark duplicates of an existing row
                if (id >= 0) {
                    callback.imported(Ints.asList(id));
                } else {
                    // The sign is flipped before reporting, so the callback receives a positive
                    // number.
                    callback.duplicated(Ints.asList(-id));
                }
            }
        }

        @Override
        public void flush() throws IOException {

        }

        @Override
        public void close() throws IOException {
        }

        /**
         * Exposes the table so the schema updates target the same table that received the rows.
         */
        public Table<ChMolecule> getData() {
            return table;
        }
    }
}
