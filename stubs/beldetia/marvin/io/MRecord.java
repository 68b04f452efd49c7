/* Stand-in for the chemistry toolkit (not available here): one raw record of a structure file; the chemistry is done by CDK. */
package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

import java.nio.charset.StandardCharsets;

/**
 * One record of a structure file as text (an SDF record up to its "$$$$" line, or one SMILES
 * line), with its data fields.
 */
public class MRecord {
    private final String text;
    private final MPropertyContainer properties;

    public MRecord(String text, MPropertyContainer properties) {
        this.text = text;
        this.properties = properties;
    }

    /**
     * The record text as UTF-8 bytes.
     */
    public byte[] getMolBytes() {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The record text, which the importer reads as one structure.
     */
    public String getMolString() {
        return text;
    }

    /**
     * The raw record text.
     */
    public String getString() {
        return text;
    }

    /**
     * The data fields of the record (none for SMILES), in file order.
     */
    public MPropertyContainer getPropertyContainer() {
        return properties;
    }
}
