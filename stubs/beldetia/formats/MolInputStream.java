/* Stand-in for the chemistry toolkit (not available here): the reader's input stream type; the chemistry is done by CDK. */
package beldetia.formats;

/**
 * Input stream type of the toolkit's readers, only named by a reader method.
 */
public class MolInputStream {
}
