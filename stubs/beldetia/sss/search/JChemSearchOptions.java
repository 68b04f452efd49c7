/* Stand-in for the chemistry toolkit (not available here): search options; the chemistry is done by CDK. */
package beldetia.sss.search;

/**
 * Options of a {@link StandardizedMolSearch}: the search type by name. "DUPLICATE" (any case)
 * searches for the same structure; any other type, or none, is a substructure search (the
 * stand-in has no similarity search).
 */
public class JChemSearchOptions {
    private final String searchType;

    public JChemSearchOptions(String searchType) {
        this.searchType = searchType;
    }

    public boolean isDuplicateSearch() {
        return "DUPLICATE".equalsIgnoreCase(searchType);
    }
}
