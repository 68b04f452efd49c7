package beldetia.jchem.ws2common.util;

import java.util.Locale;

/**
 * Writes an amount in the largest unit that keeps it at least 1, e.g. a byte count as "512 B",
 * "1.5 KB" or "2.3 MB".
 */
public class UnitNormalizer {

    /** Byte counts with 1024-based units. */
    public static final UnitNormalizer FILE_SIZE_FORMATTER = new UnitNormalizer(1024, "B", "KB", "MB", "GB", "TB");

    private final long base;
    private final String[] units;

    private UnitNormalizer(long base, String... units) {
        this.base = base;
        this.units = units;
    }

    public String getFormattedValue(long value) {
        // Amounts below one base keep their exact integer form, e.g. 512 gives "512 B".
        if (Math.abs(value) < base) {
            return value + " " + units[0];
        }
        double scaled = value;
        int unit = 0;
        // Stops at the last unit, so 2048 TB in bytes gives "2048.0 TB". Math.abs lets negative
        // amounts scale the same way.
        while (Math.abs(scaled) >= base && unit < units.length - 1) {
            scaled /= base;
            unit++;
        }
        // Locale.ROOT keeps a dot as the decimal mark whatever the default locale is, e.g. 1536
        // gives "1.5 KB".
        return String.format(Locale.ROOT, "%.1f %s", scaled, units[unit]);
    }
}
