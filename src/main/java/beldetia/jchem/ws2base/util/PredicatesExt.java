/*
 * Text predicates prepare their bound once, when built, and bring each input to the same form at
 * test time, so with ignoreCase both sides are lowercased under the root locale; comparison
 * predicates pass the input as the comparator's first argument.
 */
package beldetia.jchem.ws2base.util;

import com.google.common.base.Predicate;

import java.util.Comparator;
import java.util.Locale;

/**
 * Guava predicates for text matching and for comparing against a bound with a given comparator.
 * The text predicates answer false for a null input.
 */
public class PredicatesExt {

    private PredicatesExt() {
    }

    public static Predicate<String> equal(String value, boolean ignoreCase) {
        return input -> input != null && (ignoreCase ? input.equalsIgnoreCase(value) : input.equals(value));
    }

    /**
     * With ignoreCase the value is lowercased here, at build time, so it must not be null; e.g.
     * startsWith("Ab", true) accepts "aBc".
     */
    public static Predicate<String> startsWith(String value, boolean ignoreCase) {
        String prefix = normalize(value, ignoreCase);
        return input -> input != null && normalize(input, ignoreCase).startsWith(prefix);
    }

    public static Predicate<String> endsWith(String value, boolean ignoreCase) {
        String suffix = normalize(value, ignoreCase);
        return input -> input != null && normalize(input, ignoreCase).endsWith(suffix);
    }

    public static Predicate<String> contains(String value, boolean ignoreCase) {
        String part = normalize(value, ignoreCase);
        return input -> input != null && normalize(input, ignoreCase).contains(part);
    }

    public static <T> Predicate<T> lessThan(T value, Comparator<? super T> comparator) {
        // The input goes first: with natural order, lessThan(5) computes compare(3, 5) < 0, so 3
        // passes; a null input goes to the comparator.
        return input -> comparator.compare(input, value) < 0;
    }

    public static <T> Predicate<T> lessOrEqual(T value, Comparator<? super T> comparator) {
        return input -> comparator.compare(input, value) <= 0;
    }

    public static <T> Predicate<T> greaterThan(T value, Comparator<? super T> comparator) {
        return input -> comparator.compare(input, value) > 0;
    }

    public static <T> Predicate<T> greaterOrEqual(T value, Comparator<? super T> comparator) {
        return input -> comparator.compare(input, value) >= 0;
    }

    /**
     * The root locale keeps lowercasing independent of the default locale.
     */
    private static String normalize(String text, boolean ignoreCase) {
        return ignoreCase ? text.toLowerCase(Locale.ROOT) : text;
    }
}
