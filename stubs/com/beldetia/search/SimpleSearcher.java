/* Stand-in for the chemistry toolkit (not available here): a two-molecule comparison; the chemistry is done by CDK. */
package com.beldetia.search;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

/**
 * Compares a query molecule with target molecules.
 */
public interface SimpleSearcher {

    void setQuery(Molecule query);

    void setTarget(Molecule target);

    /**
     * True when the target matches the query.
     */
    boolean isMatching() throws SearchException;
}
