package beldetia.jchem.ws2chapi.exporter;

import beldetia.jchem.ws2common.dto.HeaderInfo;

import java.io.OutputStream;
import java.util.Map;

/**
 * Opens a {@link MoleculeOutputStream} of one output format over an output stream.
 */
public interface MoleculeOutputStreamProvider {

    /**
     * @param tableName name of the structure set (e.g. a sheet name)
     * @param columnHeaders the columns to write, in output order
     * @param out where the molecules go; closing the molecule stream closes it
     */
    MoleculeOutputStream getOutputStream(String tableName, Map<String, HeaderInfo> columnHeaders, OutputStream out) throws Exception;
}
