package beldetia.jchem.importer.util;

import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;

import java.io.InputStream;

/**
 * Imports an uploaded structure stream into its target.
 */
public interface ImportAdapter {

    /**
     * Starts the import of the stream; contentLength is null when unknown, and
     * waitForInputStreamReading asks to return only once the stream has been read.
     */
    ImportResultResponse importMolecules(ImportParameters importParameters, InputStream inputStream, Long contentLength,
            TaskProgress<? extends UpdatingImportProgress> currentProgress, boolean waitForInputStreamReading) throws Exception;

    /**
     * Share (0-100) of the progress that the upload takes.
     */
    double getMaxUploadPercent();
}
