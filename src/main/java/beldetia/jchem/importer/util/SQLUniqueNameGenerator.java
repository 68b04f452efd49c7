/*
 * Builds upper-case identifiers meant for SQL column names on top of the inherited unique-name
 * logic. The base class's convert(key, '_') runs first. Every remaining non-word character then
 * becomes an underscore, the configured regex replacements run, and the custom prefix is
 * prepended.
 */
package beldetia.jchem.importer.util;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation is for generating unique names which are valid SQL column names.
 * 
 */
public class SQLUniqueNameGenerator extends AbstractUniqueNameGenerator {

    /**
     * Keys are regular expressions matched case-insensitively, and values are replacement strings,
     * so "$1" and backslashes in a value are read by Matcher.appendReplacement. Replacements run
     * in the map's iteration order, which the default HashMap leaves unspecified.
     */
    private final Map<String, String> replacements;

    private static final int DEFAULT_LENGTH = 25;

    public static final String DEFAULT_CUSTOM_ID_PREFIX = "C_";

    public SQLUniqueNameGenerator() {
        this(DEFAULT_LENGTH);
    }

    public SQLUniqueNameGenerator(Map<String, String> replacements) {
        this(DEFAULT_LENGTH, replacements);
    }

    public SQLUniqueNameGenerator(int idLength) {
        this(idLength, Maps.<String, String> newHashMap());
    }

    public SQLUniqueNameGenerator(int idLength, Map<String, String> replacements) {
        super(idLength, true);
        this.replacements = replacements;
    }

    private String customIdPrefix = DEFAULT_CUSTOM_ID_PREFIX;

    public String getCustomIdPrefix() {
        return customIdPrefix;
    }

    public void setCustomIdPrefix(String customIdPrefix) {
        this.customIdPrefix = customIdPrefix;
    }

    @Override
    protected String convert(String key) throws Exception {
        if (key == null) {
            return null;
        }
        // The text is upper-cased before the replacements run, which is why
        // doCaseInsensitiveReplacements compiles its patterns case-insensitively.
        String tmp = convert(key, '_').toUpperCase();
        //all the other problematic characters  
        tmp = tmp.replaceAll("\\W", "_");
        //the additional replacements provided
        tmp = doCaseInsensitiveReplacements(tmp);
        // The prefix is added after all replacements, so no pattern can match or alter it. For
        // example, if the earlier steps yield "MW", the default prefix gives "C_MW".
        return customIdPrefix + tmp;
    }

    /**
     * Each entry runs on the output of the previous one, so a later pattern can match text that an
     * earlier replacement produced.
     */
    private String doCaseInsensitiveReplacements(String s) {
        String result = s;
        for (Map.Entry<String, String> entry : replacements
                .entrySet()) {
            Pattern pattern = Pattern.compile(entry.getKey(), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(result);
            // appendReplacement copies the unmatched text before each match plus the replacement,
            // and appendTail adds whatever follows the last match. A pattern with no match
            // therefore leaves the string unchanged.
            StringBuffer temp = new StringBuffer();
            while (matcher.find()) {
                matcher = matcher.appendReplacement(temp, entry.getValue());
            }
            result = matcher.appendTail(temp).toString();
        }
        return result;
    }

}
