package beldetia.jchem.ws2base.util;

import java.util.Locale;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

/**
 * Builds download responses that carry a file name, and file names that carry the extension of
 * an export format.
 */
public class ResponseWithFileName {

    private ResponseWithFileName() {
    }

    /**
     * A binary download of the output, saved under the given file name.
     */
    public static Response.ResponseBuilder create(String fileName, StreamingOutput output) {
        return Response.ok(output, MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"");
    }

    /**
     * The base name with the extension of the format: options after ':' are dropped, except that
     * "json:<format>" is JSON, e.g. ("structures", "sdf") gives "structures.sdf", ("t", "json:smiles")
     * gives "t.json" and ("t", "xlsx:jchem") gives "t.xlsx".
     */
    public static String getFileName(String baseName, String format) {
        if (format == null || format.isEmpty()) {
            // Without a format, the base name comes back without a dot or extension.
            return baseName;
        }
        // Lower-cased first, so "SDF" also gives ".sdf".
        String extension = format.toLowerCase(Locale.ROOT);
        int colon = extension.indexOf(':');
        if (colon >= 0) {
            extension = extension.substring(0, colon);
        }
        // Only "smiles" is renamed; every other format name is used unchanged as the extension.
        if ("smiles".equals(extension)) {
            extension = "smi";
        }
        return baseName + "." + extension;
    }
}
