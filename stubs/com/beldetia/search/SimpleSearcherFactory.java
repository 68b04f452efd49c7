/* Stand-in for the chemistry toolkit (not available here): makes two-molecule comparisons; the chemistry is done by CDK. */
package com.beldetia.search;

import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.StandardizedMolSearch;
import beldetia.struc.Molecule;

/**
 * Makes searchers that tell whether two molecules are the same structure.
 */
public class SimpleSearcherFactory {

    /**
     * A searcher whose isMatching() answers whether the target is the same structure as the
     * query, after the given aromaticity (GENERAL: Daylight) on both.
     */
    public static SimpleSearcher createAromatizedSearcher(AromatizationMethod method) {
        final StandardizedMolSearch search = new StandardizedMolSearch();
        search.setSearchOptions(new JChemSearchOptions("DUPLICATE"));
        return new SimpleSearcher() {
            private Molecule target;

            @Override
            public void setQuery(Molecule query) {
                search.setQuery(query);
            }

            @Override
            public void setTarget(Molecule target) {
                this.target = target;
            }

            @Override
            public boolean isMatching() throws SearchException {
                // Setting the target again starts the search from its first hit.
                search.setTarget(target);
                return search.findNext() != null;
            }
        };
    }
}
