/* Stand-in for the chemistry toolkit (not available here): the parse error; the chemistry is done by CDK. */
package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when a structure cannot be read.
 */
public class MolFormatException extends IOException {

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
