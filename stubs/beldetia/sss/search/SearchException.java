/* Stand-in for the chemistry toolkit (not available here): the search error; the chemistry is done by CDK. */
package beldetia.sss.search;

/**
 * Thrown when a structure search cannot be run.
 */
public class SearchException extends Exception {

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
