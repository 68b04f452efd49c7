/* Stand-in for the chemistry toolkit (not available here): the record splitting error; the chemistry is done by CDK. */
package beldetia.marvin.io;

/**
 * Thrown when the next record of a file cannot be cut out; the stand-in's text readers never
 * throw it, since they split on lines only.
 */
public class MRecordParseException extends Exception {
}
