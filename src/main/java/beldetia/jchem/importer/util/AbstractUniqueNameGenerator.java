/*
 * Turns arbitrary strings into identifiers that are unique among themselves and a given set of
 * used ids. A subclass supplies convert(String); the protected convert(String, char) helper
 * reduces text to ASCII letters, digits and a few punctuation marks. createUniqueMapping cuts each
 * converted key to idLength and, on a clash, appends counterPrefix, a counter from 2 upward and
 * counterPostfix, keeping the total within idLength. Every new id joins the used set before the
 * next key is handled.
 */
package beldetia.jchem.importer.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractUniqueNameGenerator implements UniqueNameGenerator {
    private static final String GENERATED = "generated";
    /**
     * Matches runs of Unicode combining marks, which NFKD decomposition splits off letters such as
     * é.
     */
    private static final String REGEX = "[\\p{InCombiningDiacriticalMarks}]+";

    public AbstractUniqueNameGenerator(int idLength, boolean caseInsensitive) {
        this.idLength = idLength;
        this.caseInsensitive = caseInsensitive;
    }

    public AbstractUniqueNameGenerator(int idLength, String counterPrefix, String counterPostfix, boolean caseInsensitive) {
        this(idLength, caseInsensitive);
        this.counterPrefix = counterPrefix;
        this.counterPostfix = counterPostfix;
    }

    /**
     * Example with '_': "Café au lait" decomposes, loses its accent mark and becomes
     * "Cafe_au_lait". Characters outside the allowed set turn into spaces, which are trimmed at
     * the ends and collapsed inside to one replacement character. An input whose characters are
     * all removed gives "generated".
     */
    protected String convert(String s, char whiteSpaceReplacement) throws UnsupportedEncodingException {
        if (s == null) {
            return null;
        }
        String normalized = Normalizer.normalize(s, Normalizer.Form.NFKD);
        String ascii = new String(normalized.replaceAll(REGEX, "").getBytes("ASCII"), "ASCII");
        String uriSafe = ascii.replaceAll("[^A-Za-z0-9-~\\._]", " ").trim();
        String whiteSpaceReplaced = uriSafe.replaceAll("[\\s]+", Character.toString(whiteSpaceReplacement));
        if ("".equals(whiteSpaceReplaced)) {
            whiteSpaceReplaced = GENERATED;
        }
        return whiteSpaceReplaced;
    }

    private int idLength = 20;
    /**
     * Minimum digit count of the counter; null leaves the number unpadded.
     */
    private Integer fixCounterLength = null;
    /**
     * string to print before the counter in case of an already existing id
     */
    private String counterPrefix = "";
    /**
     * string to print after the counter in case of an already existing id
     */
    private String counterPostfix = "";

    /**
     * true, if two identifiers are the same, if they differ only in the case
     */
    private boolean caseInsensitive = false;

    /**
     * @return identifier length limit
     */
    public int getIdLength() {
        return idLength;
    }

    /**
     * @param idLength identifier length limit
     */
    public void setIdLength(int idLength) {
        this.idLength = idLength;
    }

    @Override
    public Map<String, String> createUniqueMapping(Collection<String> keys) throws Exception {
        return createUniqueMapping(keys, Lists.<String>newArrayList());
    }

    @Override
    public Map<String, String> createUniqueMapping(Collection<String> keys, Collection<String> existingKeys) throws Exception {
        Map<String, String> map = Maps.newLinkedHashMap();

        Set<String> existingIds = new HashSet(existingKeys);
        for (String key : keys) {
            String convertedKey = convert(key);
            if ("".equals(convertedKey)) {
                convertedKey = GENERATED;
            }
            convertedKey = convertToUniqueIdWithCounter(convertedKey, existingIds);
            existingIds.add(convertedKey);
            map.put(key, convertedKey);
        }

        return map;
    }

    /**
     * Example with idLength 20, no prefix or postfix, key "abc" and used ids {"abc", "abc2"}:
     * "abc" clashes, and counter 2 gives "abc2", which clashes too. lastPrefixLength 1 strips the
     * old "2", and counter 3 gives "abc3". A 20-character key first drops one character to fit
     * "2", and one more when the counter reaches 10.
     */
    private String convertToUniqueIdWithCounter(String key, Set<String> existingIds) {
        if (key == null) {
            return null;
        }
        int counter = 2;
        String finalKey = prefix(key, idLength);
        int lastPrefixLength = 0;
        // Case-insensitive mode compares lowercased copies of the used ids and of the candidate;
        // the returned id keeps its case.
        Set<String> unifiedExistingIds = existingIds;
        if (caseInsensitive) {
            unifiedExistingIds = Sets.newHashSet();
            for (String id : existingIds) {
                unifiedExistingIds.add(id.toLowerCase());
            }
        }
        String unifiedFinalKey = caseInsensitive ? finalKey.toLowerCase() : finalKey;
        while (unifiedExistingIds.contains(unifiedFinalKey)) {
            String counterStr = counterPrefix + fixedLengthNumber(counter, fixCounterLength) + counterPostfix;
            // cut key so the final id's length does not exceed idLength
            int diff = Math.min(finalKey.length() - lastPrefixLength, idLength - counterStr.length());
            finalKey = finalKey.substring(0, diff) + counterStr;
            unifiedFinalKey = caseInsensitive ? finalKey.toLowerCase() : finalKey;

            lastPrefixLength = counterStr.length();
            counter++;
        }
        return finalKey;
    }

    /**
     * Pads on the left with zeros: (7, 3) gives "007", while (1234, 3) stays "1234".
     */
    private static String fixedLengthNumber(int number, Integer length) {
        StringBuilder sb = new StringBuilder(Integer.toString(number));
        int numberLength = sb.length();
        if (length != null && length > numberLength) {
            for (int i = 0; i < length - numberLength; i++) {
                sb.insert(0, '0');
            }
        }
        return sb.toString();
    }

    private String prefix(String s, int length) {
        if (s == null) {
            return null;
        }
        return s.length() < length ? s : s.substring(0, length);
    }

    /**
     * Maps a raw key to a candidate id; an empty result becomes "generated", and null is passed
     * through as the mapped value.
     */
    protected abstract String convert(String key) throws Exception;

    /**
     * minimal length of the count number printed
     */
    public Integer getFixCounterLength() {
        return fixCounterLength;
    }

    /**
     * minimal length of the count number printed
     */
    public void setFixCounterLength(Integer fixCounterLength) {
        this.fixCounterLength = fixCounterLength;
    }

}
