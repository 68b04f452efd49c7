package beldetia.jchem.ws2chapi.exporter;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.struc.Molecule;

import com.beldetia.connect.common.dto.BatchResult;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the molecules in a molecule file format of the toolkit (e.g. "sdf", "smiles", "mrv"), one
 * record after another, each with its additional data as data fields.
 */
public class MolExporterOutputStreamProvider implements MoleculeOutputStreamProvider {

    private final String format;

    public MolExporterOutputStreamProvider(String format) {
        // Fails at construction, before any output stream is opened.
        Preconditions.checkArgument(Molecule.isExportFormat(format), "Unsupported export format: %s", format);
        this.format = format;
    }

    @Override
    public MoleculeOutputStream getOutputStream(String tableName, Map<String, HeaderInfo> columnHeaders, OutputStream out) throws Exception {
        // One writer for all records, always UTF-8; closing it closes out as well.
        final Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        return new MoleculeOutputStream() {

            @Override
            public void write(ChMolecule molecule, Map<String, BatchResult<?>> preCalculatedFields) throws Exception {
                // The molecule is exported together with its additional data as one record.
                String record = molecule.getMoleculeWithAdditionalData(null, true).toFormat(format);
                writer.write(record);
                // line formats such as SMILES come without the line end
                if (!record.endsWith("\n")) {
                    writer.write('\n');
                }
            }

            @Override
            public void flush() throws IOException {
                writer.flush();
            }

            @Override
            public void close() throws IOException {
                writer.close();
            }
        };
    }
}
