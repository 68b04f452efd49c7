package beldetia.jchem.ws2chapi.util;

import beldetia.jchem.ws2common.dto.MolSearchOptions;
import beldetia.sss.search.JChemSearchOptions;

/**
 * Converts the search options of the web service to those of the toolkit's structure search.
 */
public class JChemSearchOptionsConverter {

    /**
     * @return toolkit options of the same search type (e.g. "SUBSTRUCTURE", "DUPLICATE")
     */
    public static JChemSearchOptions getBasicJChemSearchOptions(MolSearchOptions searchOptions) {
        // Only the search type is carried over; no other option of searchOptions is copied.
        return new JChemSearchOptions(searchOptions.getSearchType());
    }
}
