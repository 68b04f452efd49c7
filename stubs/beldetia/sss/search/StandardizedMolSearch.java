/* Stand-in for the chemistry toolkit (not available here): the structure search; the chemistry is done by CDK. */
package beldetia.sss.search;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.Iterator;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.DfPattern;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;

/**
 * Searches the query in the target after Daylight aromaticity on copies of both: as a
 * substructure (the default), or as the same structure when the options ask for a duplicate
 * search (same atom and bond counts, and each matches the other on element, charge, isotope,
 * hydrogen count, aromaticity, bond order and stereo).
 */
public class StandardizedMolSearch {
    private JChemSearchOptions options = new JChemSearchOptions(null);
    private IAtomContainer query;
    private Pattern substructurePattern;
    private Pattern identityPattern;
    private Molecule target;
    private Iterator<int[]> hits;

    /**
     * The query as structure text (any format MolImporter reads); IllegalArgumentException when
     * it cannot be read.
     */
    public void setQuery(String query) {
        try {
            setQuery(MolImporter.importMol(query));
        } catch (MolFormatException e) {
            throw new IllegalArgumentException("Invalid query structure: " + e.getMessage(), e);
        }
    }

    public void setQuery(Molecule query) {
        try {
            this.query = standardize(query);
        } catch (CDKException e) {
            throw new IllegalArgumentException("Invalid query structure: " + e.getMessage(), e);
        }
        substructurePattern = DfPattern.findSubstructure(this.query);
        identityPattern = identityPattern(this.query);
        hits = null;
    }

    public void setSearchOptions(JChemSearchOptions options) {
        this.options = options;
        hits = null;
    }

    public void setTarget(Molecule target) {
        this.target = target;
        hits = null;
    }

    /**
     * The next hit in the target (the target atom index of each query atom), or null when there
     * is no further hit.
     */
    public int[] findNext() throws SearchException {
        if (hits == null) {
            hits = search();
        }
        return hits.hasNext() ? hits.next() : null;
    }

    private Iterator<int[]> search() throws SearchException {
        if (query == null || target == null) {
            throw new SearchException("Both query and target must be set before searching");
        }
        IAtomContainer standardized;
        try {
            standardized = standardize(target);
        } catch (CDKException e) {
            throw new SearchException("Cannot prepare the target: " + e.getMessage(), e);
        }
        if (!options.isDuplicateSearch()) {
            return substructurePattern.matchAll(standardized).iterator();
        }
        // Each direction alone lets a query without isotope or stereo match a target with them.
        if (standardized.getAtomCount() != query.getAtomCount() || standardized.getBondCount() != query.getBondCount()
                || !identityPattern(standardized).matches(query)) {
            return Collections.emptyIterator();
        }
        return identityPattern.matchAll(standardized).iterator();
    }

    private static IAtomContainer standardize(Molecule molecule) throws CDKException {
        try {
            IAtomContainer copy = molecule.getAtomContainer().clone();
            new Aromaticity(Aromaticity.Model.Daylight, Cycles.or(Cycles.all(), Cycles.all(6))).apply(copy);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Pattern identityPattern(IAtomContainer structure) {
        return DfPattern.findSubstructure(QueryAtomContainer.create(structure, Expr.Type.ELEMENT, Expr.Type.FORMAL_CHARGE,
                Expr.Type.ISOTOPE, Expr.Type.TOTAL_H_COUNT, Expr.Type.IS_AROMATIC, Expr.Type.ORDER, Expr.Type.STEREOCHEMISTRY));
    }
}
