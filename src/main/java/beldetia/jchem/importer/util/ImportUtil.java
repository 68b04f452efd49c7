/*
 * Wires molecule importers to background tasks and builds import responses. getImportTask connects
 * a molecule provider to a pipe: on submit, a TaskManager task writes the provider's molecules
 * through a MoleculeOutputStream into the pipe's output end, while the caller reads the serialized
 * data from the returned ImportStream. getImportProvider turns ImportData items into such a
 * provider. The getImportResponse and importFully methods wait for or chain the reading and
 * post-processing tasks and report their ids.
 */
package beldetia.jchem.importer.util;

import beldetia.jchem.importer.source.ChMoleculeIterator;
import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.webservice2.util.moleculeproviders.MolListProvider;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStreamProvider;
import beldetia.jchem.ws2chapi.exporter.ObjectStreamChMoleculeOutputStreamProvider;
import beldetia.jchem.ws2chapi.importer.DbAndTableInfo;
import beldetia.jchem.ws2chapi.importer.ImportResult;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.ImportData;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.collect.Iterators;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportUtil {
    private static final Logger LOG = LoggerFactory.getLogger(ImportUtil.class);
    /**
     * Names the threads that wait for the reading task and then start post-processing without
     * blocking the caller.
     */
    private static final ThreadFactory SUBMIT_THREADFACTORY =
            new ThreadFactoryBuilder().setNameFormat("ImportSubmitterThread-%s").build();


    /**
     * Uses the object-stream output format; the private overload sets up the pipe and the task.
     */
    public static ImportTask getImportTask(TaskManager taskManager,
                                           final ImportMoleculeProvider moleculeProvider,
                                           final TaskProgress<? extends UpdatingImportProgress> progress,
                                           final double maxPercent) throws Exception {
        return getImportTask(
                taskManager,
                moleculeProvider,
                new ObjectStreamChMoleculeOutputStreamProvider(),
                progress,
                maxPercent);
    }

    /**
     * Pre-reads up to 256 bytes into a buffer and then resets to the mark, so the caller still
     * receives every byte. Because the mark limit equals the buffer size, reset stays valid. If
     * nothing is available yet, the stream is returned unchanged and nothing is read.
     */
    private static InputStream touch(InputStream in) throws IOException {
        if (in.available() == 0) {
            return in;
        }
        int preRead = 256;
        BufferedInputStream buffered = new BufferedInputStream(in, preRead);
        buffered.mark(preRead);
        try {
            // limit stops the copy at preRead bytes; the read waits until that many bytes arrive
            // or the stream ends.
            final long copied = ByteStreams.copy(ByteStreams.limit(buffered, preRead), ByteStreams.nullOutputStream());
            LOG.debug("InputStream touched: {}", copied);
        } finally {
            buffered.reset();
        }
        return buffered;
    }

    private static ImportTask getImportTask(
            TaskManager taskManager,
            final ImportMoleculeProvider moleculeProvider,
            MoleculeOutputStreamProvider moleculeOutputStreamProvider,
            final TaskProgress<? extends UpdatingImportProgress> progress,
            final double maxPercent) throws Exception {

        // The output end is connected and the MoleculeOutputStream is created here, before submit.
        // Later the writer side runs in the background task and the reader is the caller's thread,
        // since piped streams need the two ends on separate threads.
        final PipedInputStream in = new PipedInputStream();
        final MoleculeOutputStream out = moleculeOutputStreamProvider.getOutputStream(
                "tableName",
                moleculeProvider.getColumnHeaders(),
                new PipedOutputStream(in));

        return new ImportTask() {
            // Volatile because it is written on the task's thread and read by whoever calls
            // getError.
            private volatile Exception error = null;

            public ImportStream submit() throws Exception {
                // Without a supplied progress, a new ImportMonitorWrapper-typed progress is
                // created for the task to report to.
                final TaskProgress<? extends UpdatingImportProgress> actualProgress = (progress != null)
                        ? progress : taskManager.createNewProgress(ImportMonitorWrapper.class);
                final BackgroundTask<PropertiesStatistics, UpdatingImportProgress> task = taskManager.submit(
                        (input, progress) -> {
                            try {
                                // Each write blocks while the pipe buffer is full until the caller
                                // reads from the ImportStream, so the caller must keep consuming
                                // the stream for the task to finish.
                                PropertiesStatistics propStats = moleculeProvider.writeMolecules(out, new ImportProgressCallback(progress, maxPercent));
                                return TaskResult.success(propStats, progress);
                            } catch (Exception e) {
                                // Kept for getError before the output is closed, so the reader
                                // side can learn why the stream ended early.
                                error = e;
                                throw e;
                            } finally {
                                try {
                                    // Closing the output end lets the reader see end of stream
                                    // after success or failure; close errors are dropped so they
                                    // do not replace the original exception.
                                    out.close();
                                } catch (Exception ignored) {
                                }
                            }
                        }, null, actualProgress
                );

                ImportStream result = new ImportStream();
                // The stream is wrapped after the task is submitted, so touch sees whatever the
                // writer has produced by then.
                result.setInputStream(touch(in));
                result.setImportTask(task);
                return result;
            }

            public Exception getError() {
                return error;
            }
        };


    }


    public static ImportTask getImportTask(TaskManager taskManager,
                                           final ImportData data,
                                           final TaskProgress<? extends UpdatingImportProgress> progress,
                                           final double maxPercent) throws Exception {
        return getImportTask(
                taskManager,
                data,
                new ObjectStreamChMoleculeOutputStreamProvider(),
                progress,
                maxPercent);
    }

    /**
     * Builds the provider lazily: an item's structure text is parsed by a ChMoleculeIterator only
     * when the concatenation reaches it, and getBytes uses the platform default charset. Each
     * molecule parsed from an item receives that item's additional data, which overwrites entries
     * that have the same key. I/O and interrupt failures while opening a parser surface from the
     * iterator as IllegalStateException.
     */
    public static ImportMoleculeProvider getImportProvider(ImportData data, ExecutorService executor) {
        return new MolListProvider(Iterators.concat(
                Iterators.transform(data.getData().iterator(), item -> {
                    try {
                        return Iterators.transform(
                                new ChMoleculeIterator(
                                        new ByteArrayInputStream(item.getStructure().getBytes()),
                                        data.isFragmented(),
                                        executor),
                                input -> {
                                    input.getAdditionalData().putAll(item.getAdditionalData());
                                    return input;
                                }
                        );
                    } catch (IOException | InterruptedException e) {
                        throw ExceptionHandler.asIllegalState(e);
                    }
                })), data.getFusePartitionSize());
    }


    /**
     * Works like the provider-based overload, with the provider built from data and the task
     * manager's executor used for parsing.
     */
    public static ImportTask getImportTask(
            TaskManager taskManager,
            final ImportData data,
            MoleculeOutputStreamProvider moleculeOutputStreamProvider,
            final TaskProgress<? extends UpdatingImportProgress> progress,
            final double maxPercent) throws Exception {

        return getImportTask(taskManager,
                getImportProvider(data, taskManager.getExecutor()),
                moleculeOutputStreamProvider,
                progress,
                maxPercent);
    }


    /**
     * Fills in the database config name and the table. Post-process fields are set only when
     * importResult has a next task, which is then started in parallel. A null monitorId creates a
     * new pollable monitor for that task; otherwise the given id is reported.
     */
    public static ImportResultResponse getImportResponse(
            TaskManager taskManager,
            ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importTableResult,
            ImportResult<UpdatingImportProgress> importResult, String monitorId) throws InterruptedException, ExecutionException {
        ImportResultResponse response = new ImportResultResponse();
        response.setDbConfigName(importTableResult.getTable().getDbConfigName());
        response.setTable(importTableResult.getTable().getTableInfo());
        if (importResult != null && importResult.getNextTask() != null) {
            BackgroundTask<Void, UpdatingImportProgress> postProcessTask = importResult.getNextTask().submitParallel(null);
            response.setPostProcessTaskId(postProcessTask.getTaskId());
            String postProcessMonitorId = monitorId;
            if (postProcessMonitorId == null) {
                postProcessMonitorId = taskManager.createPollableMonitorForTask(postProcessTask.getTaskId()).getMonitorId();
            }
            response.setPostProcessMonitorId(postProcessMonitorId);
        }
        return response;
    }

    /**
     * With waitForInputStreamReading the call blocks until reading ends, and the response carries
     * the post-process task and monitor. Without it, reading and post-processing start in the
     * background and the response holds only the table details, because importResult stays null.
     */
    public static ImportResultResponse getImportResponse(
            TaskManager taskManager,
            ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importTableResult,
            boolean waitForInputStreamReading,
            String monitorId) throws InterruptedException, ExecutionException {
        ImportResult<UpdatingImportProgress> importResult = null;
        if (waitForInputStreamReading) {
            importResult = importTableResult.waitForNextTask(null);
        } else {
            if (importTableResult.getNextTask() != null) {
                final BackgroundTask<ImportResult<UpdatingImportProgress>, UpdatingImportProgress> inputStreamReaderTask
                        = importTableResult.getNextTask().submitParallel(null);
                // The separate thread waits for reading to finish and then starts post-processing,
                // if there is such a step; a failure there is thrown on that thread only.
                SUBMIT_THREADFACTORY.newThread(() -> {
                    try {
                        ImportResult<UpdatingImportProgress> readResult = inputStreamReaderTask.waitForResult();
                        if (readResult.getNextTask() != null) {
                            readResult.getNextTask().submitParallel(null);
                        }
                    } catch (Exception e) {
                        throw ExceptionHandler.asIllegalState(e);
                    }
                }).start();
            }
        }
        return getImportResponse(taskManager, importTableResult, importResult, monitorId);
    }

    /**
     * Import all results at once
     * @param taskManager task manager to deploy the tasks to
     * @param importTableResult the results to import
     * @param monitorId the monitor for the post process
     * @return the import result
     */
    public static ImportResultResponse importFully(
            TaskManager taskManager,
            ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importTableResult,
            String monitorId) throws InterruptedException, ExecutionException {
        // Blocks first on reading and then on post-processing. The response is built with null, so
        // it reports no post-process ids for that finished work.
        ImportResult<UpdatingImportProgress> importResult = importTableResult.waitForNextTask(null);
        if (importResult.getNextTask() != null) {
            importResult.getNextTask().submitParallel(null).waitForResult();
        }
        return getImportResponse(taskManager, importTableResult, null, monitorId);
    }


    /**
     * Pairs the readable serialized molecules with the task that produces them, so the task can be
     * watched while the stream is consumed.
     */
    public static class ImportStream {
        private BackgroundTask<PropertiesStatistics, UpdatingImportProgress> importTask;
        private InputStream inputStream;

        public InputStream getInputStream() {
            return inputStream;
        }

        public void setInputStream(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public BackgroundTask<PropertiesStatistics, UpdatingImportProgress> getImportTask() {
            return importTask;
        }

        public void setImportTask(BackgroundTask<PropertiesStatistics, UpdatingImportProgress> importTask) {
            this.importTask = importTask;
        }
    }

    public interface ImportStreamProgressCallback {
        void reportProgress(double percentDone);
    }

    /**
     * submit starts the writing task and returns the stream to read; getError returns the
     * provider's failure in that task, or null while there is none.
     */
    public interface ImportTask {
        ImportStream submit() throws Exception;

        Exception getError();

    }

}
