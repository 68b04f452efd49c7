/*
 * Accepts molecule imports over HTTP, either as a multipart upload or as an ImportData object, and
 * passes the content to the adapter that getInputstreamImportAdapter supplies. For uploads, form
 * fields are read in request order into one ImportParameters until the first file part, whose
 * stream is imported at once; fields after it are never read. A progress record from
 * getTaskManager, keyed by the monitor id known at that moment, is shared by the upload listener,
 * which fills the upload share of the percentage, and by the adapter. For ImportData, content
 * comes either from a file confined to a configured server folder or from a task submitted through
 * ImportUtil.
 */
package beldetia.jchem.importer.resource;

import beldetia.jchem.importer.util.ImportAdapter;
import beldetia.jchem.importer.util.ImportMonitorWrapper;
import beldetia.jchem.importer.util.ImportUtil;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.ImportData;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.resources.ImportCapableResource;
import beldetia.jchem.ws2common.util.serializer.WsGsonBuilder;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractImportService implements ImportCapableResource {

    private static final Logger LOG =
            LoggerFactory.getLogger(AbstractImportService.class);

    /**
     * The setting (system property) of the folder that a serverFilePath must lie in; the working
     * folder when it is not set.
     */
    public static final String SERVER_FILE_FOLDER_PROPERTY = "serverFileFolder";


    /**
     * Each import asks it for a progress record keyed by the monitor id of the request.
     */
    protected abstract TaskManager getTaskManager();

    /**
     * Gives back the InputstreamImportAdapter related to the resource.
     *
     * @return InputstreamImportAdapter related to the resource
     */
    protected abstract ImportAdapter getInputstreamImportAdapter();


    /**
     * A request that is not multipart fails with IllegalArgumentException before any part is read;
     * the streamed path is used, so parts are not first stored in a DiskFileItemFactory.
     */
    @Override
    public ImportResultResponse importFile(HttpServletRequest request) throws Exception {
        Preconditions.checkArgument(ServletFileUpload.isMultipartContent(request),
                "Request does not contain multipart content!");
        LOG.info("uploading a new file...");
        return importFileStreamed(request);
    }


    /**
     * This is to support upload monitoring.
     */
    private class UploadProgressListener implements ProgressListener {

        /**
         * Null until the file part is reached, so byte counts reported while earlier form fields
         * are read change nothing.
         */
        private TaskProgress<? extends UpdatingImportProgress> callback = null;
        /**
         * Share of the whole progress scale given to the upload, taken from the adapter.
         */
        private final double maxPercent;

        UploadProgressListener(double maxPercent) {
            this.maxPercent = maxPercent;
        }

        public void setCallback(TaskProgress<? extends UpdatingImportProgress> callback) {
            this.callback = callback;
        }

        @Override
        public void update(long pBytesRead, long pContentLength, int pItems) {
            if (callback == null || callback.getData() == null) {
                return;
            }
            // The fraction read is scaled to maxPercent: 500 of 1000 bytes with maxPercent 40
            // gives 20.0. An unknown content length arrives as -1 and makes the value negative,
            // and zero bytes of zero length gives NaN; the next line turns both into 0.
            double percent = 0 + ((double) pBytesRead / pContentLength) * maxPercent;
            percent = Double.isNaN(percent) || percent < 0 ? 0 : percent;
            // Rounded half up to two decimals, so a third of 50 (16.666...) is stored as 16.67.
            double rounded = new BigDecimal(percent).setScale(2, RoundingMode.HALF_UP).doubleValue();
            callback.getData().setProgress(rounded);
        }
    }

    /**
     * Walks the parts lazily in request order, each consumed before the next is reached, so the
     * monitor id and parameters fields must come before the file part to take effect. Throws when
     * the request holds no file part.
     */
    private ImportResultResponse importFileStreamed(HttpServletRequest request) throws Exception {
        UploadProgressListener uploadProgressListener = new UploadProgressListener(getInputstreamImportAdapter().getMaxUploadPercent());
        ServletFileUpload upload = new ServletFileUpload();
        upload.setProgressListener(uploadProgressListener);
        ImportParameters importParameters = new ImportParameters();

        // Parse the request
        FileItemIterator fileItemIterator = upload.getItemIterator(request);

        while (fileItemIterator.hasNext()) {
            FileItemStream item = fileItemIterator.next();
            if (item.isFormField()) {
                parseItem(new GenericFieldItem(item), importParameters);
            }
            else {
                // A part may carry no headers; the empty string keeps the log call from failing.
                String headers = item.getHeaders() == null ? "" : Iterators.toString(item.getHeaders().getHeaderNames());
                LOG.debug("processing uploaded file: {}({}), headers: {}", item.getName(), item.getContentType(), headers);
                // Process the input stream

                TaskProgress<? extends UpdatingImportProgress> progress = getTaskManager().createOrResetProgress(ImportMonitorWrapper.class, importParameters.getMonitorId());
                // The listener starts updating this progress only now, once the monitor id is
                // final.
                uploadProgressListener.setCallback(progress);
                // Returns on the first file part; the size is passed as null because a streamed
                // part has no known length, and any later parts stay unread.
                return getInputstreamImportAdapter().importMolecules(importParameters, item.openStream(), null, progress, true);
            }
        }
        throw new Exception("Content not found!");
    }

    /**
     * Same flow as importFileStreamed, but parseRequest reads every part through
     * DiskFileItemFactory before any import starts, so the file size is known and passed on; the
     * first file part in list order is imported.
     */
    private ImportResultResponse importWithTempFile(HttpServletRequest request) throws Exception {
        DiskFileItemFactory factory = new DiskFileItemFactory();
        UploadProgressListener uploadProgressListener = new UploadProgressListener(getInputstreamImportAdapter().getMaxUploadPercent());
        // Create a new file upload handler
        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setProgressListener(uploadProgressListener);
        ImportParameters importParameters = new ImportParameters();

        // Parse the request
        List<FileItem> items = upload.parseRequest(request);

        for (FileItem item : items) {
            if (item.isFormField()) {
                parseItem(new GenericFieldItem(item), importParameters);
            }
            else {
                LOG.debug("processing uploaded file: {}({})", item.getName(), item.getContentType());
                // Process the input stream
                TaskProgress<? extends UpdatingImportProgress> progress = getTaskManager().createOrResetProgress(ImportMonitorWrapper.class, importParameters.getMonitorId());
                uploadProgressListener.setCallback(progress);
                return getInputstreamImportAdapter().importMolecules(importParameters, item.getInputStream(), item.getSize(),
                        progress, false);
            }
        }
        throw new Exception("Content not found!");
    }

    /**
     * Fills importParameters from one form field by its name; unknown names and a null name are
     * ignored, and the null check keeps the string switch from throwing.
     */
    private void parseItem(GenericFieldItem item, ImportParameters importParameters) throws IOException {
        String monitorId;
        if (null != item.getFieldName()) {
            switch (item.getFieldName()) {
                // Both names set the monitor id; if both appear, the later one wins.
                case "monitor":
                case "monitorId":
                    monitorId = item.getValue();
                    importParameters.setMonitorId(monitorId);
                    LOG.debug("monitorId found for upload task: {}", monitorId);
                    break;
                case "tableName":
                    String tableNameFromRequest = item.getValue();
                    importParameters.setTableName(tableNameFromRequest);
                    LOG.debug("name for new table found in request: {}", tableNameFromRequest);
                    break;
                // The field holds JSON. Monitor id and table name from it override only when
                // present, while the other settings always replace earlier values, so a later
                // monitorId field still wins, but the column mappings of two parameters fields do
                // not merge.
                case "parameters":
                    ImportParameters parsed = WsGsonBuilder.getGson().fromJson(new InputStreamReader(item.openStream()), ImportParameters.class);
                    if (parsed.getMonitorId() != null) {
                        importParameters.setMonitorId(parsed.getMonitorId());
                    }
                    if (parsed.getTableName() != null) {
                        importParameters.setTableName(parsed.getTableName());
                    }
                    importParameters.setAdditionalBatchData(parsed.getAdditionalBatchData());
                    importParameters.setColumnMappings(parsed.getColumnMappings());
                    importParameters.setDuplicateFiltering(parsed.isDuplicateFiltering());
                    importParameters.setInputFormat(parsed.getInputFormat());
                    importParameters.setLookAheadBufferSize(parsed.getLookAheadBufferSize());
                    importParameters.setFragmented(parsed.isFragmented());
                    LOG.debug("import parameters found with content type: {}", item.getContentType());
                    break;
            }
        }
    }

    /**
     * Progress is created before the source is chosen, so both branches report into the same
     * record.
     */
    @Override
    public ImportResultResponse importJson(ImportData data) throws Exception {
        Preconditions.checkArgument(data != null, "No data provided for import!");
        final TaskProgress<? extends UpdatingImportProgress> progress = getTaskManager().createOrResetProgress(ImportMonitorWrapper.class, data.getMonitorId());
        ImportResultResponse response = null;
        if (data.getServerFilePath() != null) {
            // With the property unset, the empty path becomes the working folder once made
            // absolute.
            Path folder = Paths.get(System.getProperty(SERVER_FILE_FOLDER_PROPERTY, "")).toAbsolutePath().normalize();
            Path serverPath = folder.resolve(data.getServerFilePath()).normalize();
            // Normalizing removes ".." steps before the prefix check: with folder /data,
            // "../etc/x" becomes /etc/x and fails with IllegalArgumentException; an absolute path
            // outside /data fails too, since resolve keeps it as given.
            Preconditions.checkArgument(serverPath.startsWith(folder), "The server file is outside the server file folder: %s", data.getServerFilePath());
            File serverFile = serverPath.toFile();
            // The file length gives the adapter the input size in advance.
            response = getInputstreamImportAdapter().importMolecules(data, new FileInputStream(serverFile), serverFile.length(),
                    progress, false);
        }
        else {
            // The submitted task supplies the stream the adapter reads; only after importMolecules
            // returns does the method wait for that task's result.
            final ImportUtil.ImportStream submittedImporttask = ImportUtil.getImportTask(getTaskManager(), data, progress, 100).submit();
            response = getInputstreamImportAdapter().importMolecules(data, submittedImporttask.getInputStream(), null, progress, false);
            PropertiesStatistics statistics = submittedImporttask.getImportTask().waitForResult();
        }
        return response;
    }

}
