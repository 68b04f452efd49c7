package beldetia.jchem.importer.util;

/**
 * Implementation is for generating unique names which doesn't contain special URL characters.
 * 
 */
public class UrlFriendlyUniqueNameGenerator extends AbstractUniqueNameGenerator {

    public UrlFriendlyUniqueNameGenerator() {
        // Duplicates get a suffix joined by "-" with no closing text; the length is not limited.
        super(Integer.MAX_VALUE, "-", "", false); //MAGIC NUMBER
    }

    @Override
    protected String convert(String key) throws Exception {
        // Characters that are a problem in URLs are replaced by '-'.
        return convert(key, '-');
    }

}
