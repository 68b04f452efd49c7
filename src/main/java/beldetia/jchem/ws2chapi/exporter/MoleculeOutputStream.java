package beldetia.jchem.ws2chapi.exporter;

import beldetia.jchem.ws2base.dto.ChMolecule;

import com.beldetia.connect.common.dto.BatchResult;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

/**
 * A sink of molecules, written one after another in some output format.
 */
public interface MoleculeOutputStream extends Closeable {

    /**
     * @param molecule the molecule with its additional data
     * @param preCalculatedFields values already calculated for the molecule, or null
     */
    void write(ChMolecule molecule, Map<String, BatchResult<?>> preCalculatedFields) throws Exception;

    /**
     * Pushes buffered records to the underlying stream without ending the output; closing parts,
     * such as the JSON array end, come only from close().
     */
    void flush() throws IOException;
}
