/*
 * Wraps a molecule so it can act as a hash key by structure. The hash depends only on how many
 * atoms of each element the molecule has. Equality is a structure match run by a searcher whose
 * query is this molecule. The hash and the searcher are both built on first use and then reused.
 */
package beldetia.jchem.simpledb.inmemory;

import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Maps;

import java.util.Map;

class HashedMolecule {

    private final Molecule molecule;
    private final Supplier<SimpleSearcher> lazySearcher = Suppliers.memoize(new Supplier<SimpleSearcher>() {
        @Override
        public SimpleSearcher get() {
            SimpleSearcher searcher = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL);
            searcher.setQuery(molecule);
            return searcher;
        }
    });

    private final Supplier<Integer> lazyHashCode = Suppliers.memoize(new Supplier<Integer>() {

        @Override
        public Integer get() {
            Map<Integer, Integer> atoms = Maps.newHashMap();
            for (MolAtom molAtom : molecule.getAtomArray()) {
                int atno = molAtom.getAtno();

                int count = atoms.containsKey(atno) ? atoms.get(atno) : 0;
                atoms.put(atno, count + 1);
            }


            // Sums count times 2^atno - 1 over all elements. For water, H gives 1*2 and O gives
            // 255*1, so the hash is 257. Atomic numbers from 31 up all get the same multiplier
            // because the double-to-int cast saturates at Integer.MAX_VALUE.
            int hashCode = 0;
            for (Integer atno : atoms.keySet()) {
                int multiplier = (int) Math.pow(2, atno) - 1;
                hashCode += multiplier * atoms.get(atno);
            }
            return hashCode;
        }
    });


    HashedMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    @Override
    public int hashCode() {
        return lazyHashCode.get();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof HashedMolecule) {
            Molecule target = ((HashedMolecule) obj).molecule;
            SimpleSearcher searcher = getSearcher();
            // The memoized searcher is shared, so each call replaces its target before matching. A
            // SearchException counts as not equal.
            searcher.setTarget(target);
            try {
                return searcher.isMatching();
            } catch (SearchException e) {
                return false;
            }
        }
        // Unwraps a HashedData so that comparing against the wrapper works too.
        if (obj instanceof HashedData) {
            return equals(((HashedData) obj).getData());
        }
        return false;
    }


    private SimpleSearcher getSearcher() {
        return lazySearcher.get();
    }

}
