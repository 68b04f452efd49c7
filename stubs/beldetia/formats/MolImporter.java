/* Stand-in for the chemistry toolkit (not available here): the structure importer, which reads "mrv" (the service's default format) as SDF/molfile text; the chemistry is done by CDK. */
package beldetia.formats;

import beldetia.marvin.io.MRecord;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.iterator.MoleculeIterator;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;

import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.io.IChemObjectReader;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Reads structures one at a time from SDF, molfile (V2000/V3000) or SMILES text (one structure a
 * line, an optional name after a blank; reaction SMILES give an RxnMolecule). Without a format
 * the format is detected from the first bytes. "mrv", the name the service uses for its default
 * format, is read as SDF/molfile text, which is what the stand-in writes for it. SDF data fields
 * become the molecule's properties, in file order.
 */
public class MolImporter implements Closeable {
    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private final TextRecordReader reader;

    public MolImporter(InputStream in) throws IOException {
        this(in, null);
    }

    public MolImporter(InputStream in, String format) throws IOException {
        this(in, format, StandardCharsets.UTF_8.name());
    }

    /**
     * A null or unknown format is detected from the first bytes.
     */
    public MolImporter(InputStream in, String format, String charsetName) throws IOException {
        this.reader = new TextRecordReader(in, format, Charset.forName(charsetName));
    }

    /**
     * The first structure of the text; MolFormatException when there is none or it cannot be
     * read.
     */
    public static Molecule importMol(String structure) throws MolFormatException {
        return importMol(structure == null ? null : structure.getBytes(StandardCharsets.UTF_8));
    }

    public static Molecule importMol(byte[] structure) throws MolFormatException {
        if (structure == null) {
            throw new MolFormatException("No structure given");
        }
        try (MolImporter importer = new MolImporter(new ByteArrayInputStream(structure))) {
            Molecule molecule = importer.read();
            if (molecule == null) {
                throw new MolFormatException("Empty structure");
            }
            return molecule;
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }

    /**
     * The format read: "sdf", "mol" or "smiles" when detected, else the given one.
     */
    public String getFormat() {
        return reader.getRecognizedFormat();
    }

    /**
     * The next structure, or null at the end of the input. A record that cannot be read gives a
     * MolFormatException; the next call goes on with the record after it.
     */
    public Molecule read() throws IOException {
        MRecord record = reader.nextRecord();
        return record == null ? null : parse(record.getString(), reader.isSmiles());
    }

    /**
     * Iterates the remaining structures; a record that cannot be read gives an
     * IllegalStateException caused by the MolFormatException.
     */
    public MoleculeIterator getMoleculeIterator() {
        return new MoleculeIterator() {
            private Molecule next;
            private boolean ended;

            @Override
            public boolean hasNext() {
                if (next == null && !ended) {
                    try {
                        next = read();
                    } catch (IOException e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                    ended = next == null;
                }
                return next != null;
            }

            @Override
            public Molecule next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Molecule molecule = next;
                next = null;
                return molecule;
            }
        };
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    private static Molecule parse(String record, boolean smiles) throws MolFormatException {
        try {
            return smiles ? parseSmiles(record) : parseMdl(record);
        } catch (Exception e) {
            throw new MolFormatException("Cannot read structure: " + e.getMessage(), e);
        }
    }

    private static Molecule parseSmiles(String line) throws Exception {
        String[] parts = line.trim().split("\\s+", 2);
        SmilesParser parser = new SmilesParser(BUILDER);
        Molecule molecule = parts[0].contains(">")
                ? new RxnMolecule(parser.parseReactionSmiles(parts[0]))
                : new Molecule(parser.parseSmiles(parts[0]));
        if (parts.length > 1) {
            molecule.setName(parts[1].trim());
        }
        return molecule;
    }

    private static Molecule parseMdl(String record) throws Exception {
        String[] lines = record.split("\r?\n");
        // The CDK readers get the molfile alone; the data fields are read by TextRecordReader.
        StringBuilder molfile = new StringBuilder();
        for (String line : lines) {
            molfile.append(line).append('\n');
            if (line.startsWith("M  END")) {
                break;
            }
        }
        boolean v3000 = lines.length > 3 && lines[3].contains("V3000");
        try (ISimpleChemObjectReader mdlReader = v3000
                ? new MDLV3000Reader(new StringReader(molfile.toString()))
                : new MDLV2000Reader(new StringReader(molfile.toString()), IChemObjectReader.Mode.STRICT)) {
            Molecule molecule = new Molecule(mdlReader.read(BUILDER.newAtomContainer()));
            TextRecordReader.dataFields(record).forEach(molecule::setPropertyObject);
            return molecule;
        }
    }
}
