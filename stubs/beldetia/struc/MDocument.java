/* Stand-in for the chemistry toolkit (not available here): the document around a molecule; the chemistry is done by CDK. */
package beldetia.struc;

/**
 * Document of a molecule: making one attaches it to the molecule (Molecule.getDocument()). The
 * stand-in reads no format that carries document data, so its documents hold no atom sets.
 */
public class MDocument {

    public MDocument(Molecule molecule) {
        molecule.setDocument(this);
    }

    /**
     * Copies the atom sets of the source document; the stand-in's documents hold none, so there is
     * nothing to copy.
     */
    public void cloneSets(MDocument source) {
    }
}
