package beldetia.jchem.importer.util;

import java.util.Collection;
import java.util.Map;

/**
 * Creates a unique element in the name collection for each name.
 * 
 */
public interface UniqueNameGenerator {

    /**
     * Returns mapping between non-unique names and unique names. Equal non-unique names are mapped
     * to the same unique name.
     * 
     * @param importNames non-unique names
     * @return mapping between non-unique names and unique names
     * 
     * @throws Exception if unique mapping cannot be created
     */
    public Map<String, String> createUniqueMapping(final Collection<String> importNames)
            throws Exception;

    /**
     * Returns mapping between non-unique names and unique names different from previously provided unique names. 
     * Equal non-unique names are mapped to the same unique name.
     * 
     * @param importNames non-unique names
     * @param alreadyExistingNames already provided unique names for a previously executed createUniqueMapping(...)
     * @return mapping between non-unique names and unique names
     * 
     * @throws Exception if unique mapping cannot be provided
     */
    public Map<String, String> createUniqueMapping(final Collection<String> importNames,
            final Collection<String> alreadyExistingNames) throws Exception;

}
