package beldetia.jchem.ws2chapi.exporter;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2common.dto.HeaderInfo;

import com.beldetia.connect.common.dto.BatchResult;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The "dump" format: the ChMolecules themselves in a Java object stream, read back by
 * ChMoleculeObjectStream, which stops at the end of the stream.
 */
public class ObjectStreamChMoleculeOutputStreamProvider implements MoleculeOutputStreamProvider {

    public ObjectStreamChMoleculeOutputStreamProvider() {
    }

    @Override
    public MoleculeOutputStream getOutputStream(String tableName, Map<String, HeaderInfo> columnHeaders, OutputStream out) throws Exception {
        // The constructor writes the object stream header at once, so a reader can open the stream
        // even when no molecule follows.
        final ObjectOutputStream objectOut = new ObjectOutputStream(out);
        return new MoleculeOutputStream() {

            @Override
            public void write(ChMolecule molecule, Map<String, BatchResult<?>> preCalculatedFields) throws Exception {
                // Written as a new object even if an equal reference was written before, never as
                // a back reference.
                objectOut.writeUnshared(molecule);
                // forget the objects written so far, so a long stream does not keep them all
                objectOut.reset();
            }

            @Override
            public void flush() throws IOException {
                objectOut.flush();
            }

            @Override
            public void close() throws IOException {
                // Also closes the underlying output stream.
                objectOut.close();
            }
        };
    }
}
