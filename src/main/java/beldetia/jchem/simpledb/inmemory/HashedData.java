/*
 * Wraps a value stored in a table so that hashing and equality follow its content. Molecule and
 * ChMolecule values are replaced by a HashedMolecule built from the structure, so they compare by
 * structure.
 */
package beldetia.jchem.simpledb.inmemory;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.struc.Molecule;

class HashedData<V> {
    private final Object data;

    HashedData(V data) {
        if (data instanceof Molecule) {
            this.data = new HashedMolecule((Molecule) data);
        } else if (data instanceof ChMolecule){
            this.data = new HashedMolecule(((ChMolecule) data).getMolecule());
        } else {
            this.data = data;
        }
    }

    @Override
    public int hashCode() {
        if (data == null) {
            return 0;
        }
        return data.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // A null payload equals only null, and a HashedData argument is unwrapped before
        // comparing.
        if (data == null) {
            return obj == null;
        }
        return data.equals(obj instanceof HashedData ? ((HashedData<?>) obj).getData() : obj);
    }

    public Object getData() {
        return data;
    }
}
