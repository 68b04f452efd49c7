/* Stand-in for the chemistry toolkit (not available here): format lookup and record readers; the chemistry is done by CDK. */
package beldetia.formats;

import beldetia.marvin.io.MRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * Format descriptors by name, and record readers for the stand-in's text formats: "sdf", "mol"
 * and "mrv" (read as SDF/molfile records) and "smiles" (one structure a line).
 */
public class MFileFormatUtil {
    private static final Map<String, MFileFormat> FORMATS = Map.of(
            "sdf", new MFileFormat("sdf", 0L),
            "mol", new MFileFormat("mol", 0L),
            "mrv", new MFileFormat("mrv", 0L),
            "smiles", new MFileFormat("smiles", 0L));

    /**
     * The descriptor of a format name (case-insensitive, options after ':' ignored), or null for
     * an unknown name.
     */
    public static MFileFormat getFormat(String format) {
        if (format == null) {
            return null;
        }
        int colon = format.indexOf(':');
        return FORMATS.get((colon < 0 ? format : format.substring(0, colon)).trim().toLowerCase(Locale.ROOT));
    }

    /**
     * A UTF-8 record reader over the stream; a null or unknown format is detected from the first
     * bytes.
     */
    public static MRecordReader createRecordReader(InputStream in, String format) throws MolFormatException {
        try {
            return new TextRecordReader(in, format, StandardCharsets.UTF_8);
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException("Cannot read the input: " + e.getMessage(), e);
        }
    }
}
