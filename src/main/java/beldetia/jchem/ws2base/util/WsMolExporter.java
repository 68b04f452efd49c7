package beldetia.jchem.ws2base.util;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Exports molecules through the toolkit. Creating an instance checks the format, so callers can
 * reject an unknown format before they write anything.
 */
public class WsMolExporter {

    /**
     * The stream is not written: the exporter only validates the format here.
     */
    public WsMolExporter(OutputStream out, String format) throws MolExportException {
        // The format check is all the constructor does, so it either succeeds or throws before
        // anything is written.
        if (!Molecule.isExportFormat(format)) {
            throw new MolExportException("Unsupported export format: " + format);
        }
    }

    /**
     * Text formats come back as a String; use exportToBinFormat for formats whose output is bytes.
     */
    public static String exportToFormat(Molecule molecule, String format) throws IOException {
        return molecule.toFormat(format);
    }

    public static byte[] exportToBinFormat(Molecule molecule, String format) throws IOException {
        return molecule.toBinFormat(format);
    }
}
