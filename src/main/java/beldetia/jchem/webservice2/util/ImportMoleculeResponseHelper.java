/*
 * Builds an HTTP response that carries a download file name and whose body streams molecules. The
 * body runs only when the response is written. It then opens a molecule output stream named
 * "structures" over the response output with the provider's column headers and writes every
 * molecule from the import provider into it. Any failure becomes a web application exception with
 * a JSON media type.
 */
package beldetia.jchem.webservice2.util;

import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.ws2base.util.ResponseWithFileName;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStreamProvider;

import com.beldetia.connect.common.util.WebApplicationExceptionHandler;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

public class ImportMoleculeResponseHelper {

    public static Response createStreamingResponse(final String fileName, final ImportMoleculeProvider importProvider,
            final MoleculeOutputStreamProvider outputStreamProvider) {
        return ResponseWithFileName.create(fileName, (StreamingOutput) output -> {
            // The output stream is closed in try-with-resources before any error is rethrown.
            try (MoleculeOutputStream molOut = outputStreamProvider.getOutputStream("structures",
                    importProvider.getColumnHeaders(), output)) {
                importProvider.writeMolecules(molOut, ImportCallback.DUMMY);
            } catch (Exception e) {
                throw WebApplicationExceptionHandler.asWebApplicationException(e, MediaType.APPLICATION_JSON_TYPE);
            }
        }).build();
    }

}
