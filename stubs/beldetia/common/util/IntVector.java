/* Stand-in for the chemistry toolkit (not available here): a growable int list, only named by a reader method; the chemistry is done by CDK. */
package beldetia.common.util;

/**
 * Int list type of the toolkit's record-position API; the stand-in's readers do not use it.
 */
public class IntVector {
}
