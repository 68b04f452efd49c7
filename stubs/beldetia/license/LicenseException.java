/* Stand-in for the chemistry toolkit (not available here): the licence error of licensed components; the chemistry is done by CDK. */
package beldetia.license;

/**
 * Thrown when a licensed component is used without a licence (unchecked).
 */
public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }
}
