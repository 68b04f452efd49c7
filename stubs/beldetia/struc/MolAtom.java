/* Stand-in for the chemistry toolkit (not available here): an atom of a molecule; the chemistry is done by CDK. */
package beldetia.struc;

import org.openscience.cdk.interfaces.IAtom;

/**
 * One atom of a {@link Molecule}, a view of the CDK atom.
 */
public class MolAtom {
    private final IAtom atom;

    MolAtom(IAtom atom) {
        this.atom = atom;
    }

    /**
     * The atomic number; 0 for pseudo atoms (R, *), which have none.
     */
    public int getAtno() {
        Integer atno = atom.getAtomicNumber();
        return atno == null ? 0 : atno;
    }
}
