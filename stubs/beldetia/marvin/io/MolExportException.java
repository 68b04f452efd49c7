/* Stand-in for the chemistry toolkit (not available here): the export error; the chemistry is done by CDK. */
package beldetia.marvin.io;

/**
 * Thrown when structures cannot be exported.
 */
public class MolExportException extends Exception {

    public MolExportException(String message) {
        super(message);
    }
}
