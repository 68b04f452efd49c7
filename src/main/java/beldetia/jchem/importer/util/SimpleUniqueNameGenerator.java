package beldetia.jchem.importer.util;

/**
 * Implementation is for generating unique names.
 * Equivalent names with different cases are considered as independent unique names.
 *
 */
public class SimpleUniqueNameGenerator extends AbstractUniqueNameGenerator {

    /**
     * The names are not length-limited; duplicates get a suffix such as "Name (2)", and case is
     * kept.
     */
    public SimpleUniqueNameGenerator() {
        super(Integer.MAX_VALUE, " (", ")", false); //MAGIC NUMBER
    }

    @Override
    protected String convert(String key) throws Exception {
        return key;
    }

}
