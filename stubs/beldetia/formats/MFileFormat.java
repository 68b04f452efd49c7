/* Stand-in for the chemistry toolkit (not available here): a file format descriptor; the chemistry is done by CDK. */
package beldetia.formats;

/**
 * Describes a structure file format: its name and its flag bits. The stand-in's formats (sdf,
 * mol, mrv, smiles) are all text read record by record, so none sets a flag.
 */
public class MFileFormat {
    private final String name;
    private final long flags;

    MFileFormat(String name, long flags) {
        this.name = name;
        this.flags = flags;
    }

    String getName() {
        return name;
    }

    /**
     * True when any bit of the given flag is set for this format.
     */
    public boolean isFlagSet(long flag) {
        return (flags & flag) != 0;
    }
}
