/*
 * Splits a molecule into its disconnected fragments. When the source molecule belongs to a
 * document, each fragment is wrapped in a new document that gets a clone of the source document's
 * sets.
 */
package beldetia.jchem.importer;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.List;

public class Fragmenter {    
    private static void copySetsToFragments(Molecule molecule, Iterable<Molecule> fragments) {
        if (molecule.getDocument()!=null) {
            for (Molecule frag : fragments) {
                final MDocument mDoc = new MDocument(frag);
                mDoc.cloneSets(molecule.getDocument());
            }
        }
    }
    
    public static List<Molecule> fragment(Molecule m) {
        final List<Molecule> fragments = Arrays.asList(m.findFrags(Molecule.class, 0));
        copySetsToFragments(m, fragments);
        return fragments;
    }

}
