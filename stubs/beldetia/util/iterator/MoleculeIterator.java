/* Stand-in for the chemistry toolkit (not available here): the molecule iterator of the importer; the chemistry is done by CDK. */
package beldetia.util.iterator;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Iterates the molecules of an importer; a record that cannot be read ends in an unchecked
 * exception.
 */
public interface MoleculeIterator extends Iterator<Molecule> {
}
