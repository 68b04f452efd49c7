/* Stand-in for the chemistry toolkit (not available here): a reader that cuts a structure file into records; the chemistry is done by CDK. */
package beldetia.marvin.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads a structure file record by record, without parsing the structures.
 */
public interface MRecordReader extends Closeable {

    /**
     * The next record, or null at the end of the input.
     */
    MRecord nextRecord() throws MRecordParseException, IOException;

    /**
     * The name of the format the records are read in (e.g. "sdf", "mol", "smiles").
     */
    String getRecognizedFormat();

    /**
     * The reader this one wraps, or null when it wraps none.
     */
    MRecordReader getEncapsulatedReader();

    /**
     * Text that precedes every record, or null when the format has none.
     */
    String getHeaderAsString();

    /**
     * Text that follows every record, or null when the format has none.
     */
    String getFooterAsString();
}
