/* Stand-in for the structure-table database layer (not available here): the error of a structure that cannot be stored. */
package beldetia.jchem.db;

/**
 * Thrown when a structure cannot be turned into row data.
 */
public class UpdateHandlerException extends Exception {
    private static final long serialVersionUID = 1L;

    public UpdateHandlerException(String message) {
        super(message);
    }
}
