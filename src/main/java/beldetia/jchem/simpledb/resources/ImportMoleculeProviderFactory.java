/*
 * Chooses how molecules are read for an import. The stream is first wrapped; when that yields an
 * ObjectInputStream, serialized molecules are read directly, otherwise a file-format importer
 * parses it using the content length and fragmentation flag. Both providers get the column
 * mappings and the task manager's executor.
 */
package beldetia.jchem.simpledb.resources;

import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.webservice2.util.moleculeproviders.MolImporterMoleculeProvider;
import beldetia.jchem.webservice2.util.moleculeproviders.ObjectStreamMoleculeProvider;
import beldetia.jchem.webservice2.util.objectstream.ChMoleculeObjectStream;
import beldetia.jchem.ws2common.dto.ImportParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

final class ImportMoleculeProviderFactory {

    private ImportMoleculeProviderFactory() {
    }

    static ImportMoleculeProvider getMoleculeProvider(InputStream inputStream, Long contentLength, final ImportParameters importParameters, TaskManager taskManager) throws IOException {
        // Only the wrapped stream is read afterwards, never the original one.
        InputStream finalInputStream = ChMoleculeObjectStream.wrapObjectInputStream(inputStream);
        ImportMoleculeProvider molProvider;
        if (finalInputStream instanceof ObjectInputStream) {
            molProvider = new ObjectStreamMoleculeProvider((ObjectInputStream) finalInputStream,
                    importParameters.getColumnMappings(), taskManager.getExecutor());
        } else {
            molProvider = new MolImporterMoleculeProvider(finalInputStream, contentLength,
                    importParameters.isFragmented(), importParameters.getColumnMappings(), taskManager.getExecutor());
        }
        return molProvider;
    }

}
