package beldetia.jchem.ws2common.dto;

/**
 * Structure search options: the query structure (any format the importer reads) and the search
 * type, e.g. "SUBSTRUCTURE" (the default), "DUPLICATE" or "SIMILARITY".
 */
public class MolSearchOptions {

    private String queryStructure;
    private String searchType;

    public MolSearchOptions() {
    }

    /**
     * Package-private; used by the GET constructor of MolRequest.
     */
    MolSearchOptions(String queryStructure, String searchType) {
        this.queryStructure = queryStructure;
        this.searchType = searchType;
    }

    public String getQueryStructure() {
        return queryStructure;
    }

    /**
     * @return the search type as sent, null when not given
     */
    public String getSearchType() {
        return searchType;
    }

    /**
     * @return true when a query structure is given
     */
    public boolean isRealSearch() {
        // A whitespace-only structure counts as no search.
        return queryStructure != null && !queryStructure.trim().isEmpty();
    }

    public boolean isSimilaritySearch() {
        // Case-insensitive; a null type gives false without throwing.
        return "SIMILARITY".equalsIgnoreCase(searchType);
    }
}
