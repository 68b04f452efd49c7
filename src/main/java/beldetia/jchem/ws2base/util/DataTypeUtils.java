package beldetia.jchem.ws2base.util;

import com.google.common.collect.ImmutableList;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Recognizes and converts the typed values (integer, decimal, boolean, date) that arrive as text:
 * property values of imported structures, stored values and the operands of simple conditions.
 */
public class DataTypeUtils {

    /**
     * Leading zeros are not allowed, so "007" does not match and stays text.
     */
    private static final Pattern INTEGER = Pattern.compile("[-+]?(0|[1-9]\\d*)");
    /**
     * A decimal needs a fraction or an exponent; plain digits are integers.
     */
    private static final Pattern DECIMAL = Pattern.compile("[-+]?((0|[1-9]\\d*)\\.\\d*|\\.\\d+|(0|[1-9]\\d*)(?=[eE]))([eE][-+]?\\d+)?");
    /**
     * Accepted date layouts, the most detailed first.
     */
    private static final List<String> DATE_PATTERNS = ImmutableList.of(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");

    private DataTypeUtils() {
    }

    /**
     * Candidate typed values of a string and their Java type.
     */
    public static class TypeResult<T> {
        private final Class<T> javaType;
        private final List<T> values;

        TypeResult(Class<T> javaType, List<T> values) {
            this.javaType = javaType;
            this.values = values;
        }

        public List<T> getValues() {
            return values;
        }

        public Class<?> getJavaType() {
            return javaType;
        }
    }

    /**
     * One candidate (an Integer, Double, Boolean or Date) when the string is unambiguously one of
     * them, otherwise no candidate and the type String. Integers with leading zeros and integers
     * beyond the int range stay text, since converting them would change them.
     */
    public static TypeResult<?> getTypeResult(String value) {
        if (value != null) {
            String text = value.trim();
            // Checked before DECIMAL, which never matches plain digits, so "42" is always an
            // Integer.
            if (INTEGER.matcher(text).matches()) {
                try {
                    return single(Integer.class, Integer.valueOf(text));
                } catch (NumberFormatException e) {
                    return none();
                }
            }
            if (DECIMAL.matcher(text).matches()) {
                // "1.", ".5" and "1e3" are decimals; "1e3" gives 1000.0.
                return single(Double.class, Double.valueOf(text));
            }
            // Case is ignored, so "TRUE" counts. "yes" is not a boolean, and "1" is an Integer.
            if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                return single(Boolean.class, Boolean.valueOf(text));
            }
            // Dates are tried last, so a string that is a number never becomes a date.
            Date date = parseDate(text);
            if (date != null) {
                return single(Date.class, date);
            }
        }
        return none();
    }

    /**
     * Converts each value to the type, see {@link #getValue}.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getValues(String[] values, Class<T> type) {
        // A null array is a NullPointerException; single elements may be null.
        List<T> result = new ArrayList<>(values.length);
        for (String value : values) {
            result.add((T) getValue(value, type));
        }
        return result;
    }

    /**
     * Converts a string to the type: a number type, Boolean ("true"/"false"), a Date type (as a
     * java.util.Date; the layouts yyyy-MM-dd, yyyy-MM-dd HH:mm:ss and ISO 8601) or any type a
     * String is (String, Object, Comparable). Null and blank values of a non-text type give null;
     * a value that does not fit the type, or an unsupported type, is an IllegalArgumentException.
     */
    public static Object getValue(String value, Class<?> type) {
        // Null passes through for every type, and a text-like target gets the value untrimmed.
        if (value == null || type.isAssignableFrom(String.class)) {
            return value;
        }
        String text = value.trim();
        // A blank value of a non-text type means no value.
        if (text.isEmpty()) {
            return null;
        }
        try {
            if (type == Integer.class) {
                // Unlike getTypeResult, this accepts leading zeros and a '+' sign: "007" gives 7.
                return Integer.valueOf(text);
            } else if (type == Long.class) {
                return Long.valueOf(text);
            } else if (type == Double.class) {
                // Double.valueOf also accepts forms such as "NaN" and "1d", which getTypeResult
                // leaves as text.
                return Double.valueOf(text);
            } else if (type == Float.class) {
                return Float.valueOf(text);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + value, e);
        }
        // Other number types, such as Short, fall through the block above to the final exception.
        if (type == Boolean.class) {
            if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                return Boolean.valueOf(text);
            }
            throw new IllegalArgumentException("Not a boolean: " + value);
        }
        // Any Date subtype is answered with a java.util.Date, not an instance of the subtype.
        if (Date.class.isAssignableFrom(type)) {
            Date date = parseDate(text);
            if (date == null) {
                throw new IllegalArgumentException("Not a date: " + value);
            }
            return date;
        }
        throw new IllegalArgumentException("Cannot convert a value to " + type.getName() + ": " + value);
    }

    private static Date parseDate(String text) {
        for (String pattern : DATE_PATTERNS) {
            // A new format per call, since SimpleDateFormat is not thread-safe. Layouts without an
            // offset are read in the JVM's default time zone.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
            // Non-lenient, so out-of-range fields such as month 13 fail instead of rolling over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // The whole text must be consumed. Otherwise a date followed by other text would be
            // read by its date part alone.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    private static <T> TypeResult<T> single(Class<T> type, T value) {
        return new TypeResult<>(type, Collections.singletonList(value));
    }

    private static TypeResult<String> none() {
        // No candidates, typed as String, so the text is kept as it is.
        return new TypeResult<>(String.class, Collections.emptyList());
    }
}
