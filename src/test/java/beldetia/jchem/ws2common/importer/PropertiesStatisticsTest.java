/*
 * Checks that property statistics widen each property's type as values arrive and keep property
 * order. Types go from INT to DOUBLE to STRING, and a later number does not narrow STRING back.
 * The statistics also record the longest value seen and can merge in another statistics object.
 * Properties are listed in first-seen order unless reordered.
 */
package beldetia.jchem.ws2common.importer;

import beldetia.jchem.webservice2.util.importutil.DefaultTypeResolver;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Types widen as values come, and properties keep their order.
 */
public class PropertiesStatisticsTest {

    private final TypeResolver resolver = new DefaultTypeResolver();

    @Test
    public void typesWidenAsValuesCome() {
        PropertiesStatistics stats = new PropertiesStatistics();
        // updateAndGet returns the value converted to the current type: "12" becomes the integer
        // 12.
        assertEquals(12, stats.updateAndGet("count", "12", resolver));
        assertEquals(PropertyDbType.INT, stats.getPropertyType("count").getDbType());
        stats.update("count", "12.5", resolver);
        assertEquals(PropertyDbType.DOUBLE, stats.getPropertyType("count").getDbType());
        stats.update("count", "many", resolver);
        assertEquals(PropertyDbType.STRING, stats.getPropertyType("count").getDbType());
        // Once text, a number stays text.
        assertEquals("7", stats.updateAndGet("count", "7", resolver));
        assertEquals(PropertyDbType.STRING, stats.getPropertyType("count").getDbType());
        // The longest value seen has four characters ("12.5" or "many").
        assertEquals(Integer.valueOf(4), stats.getPropertyType("count").getMaxLength());
        assertNull(stats.getPropertyType("nothing"));

        PropertiesStatistics other = new PropertiesStatistics();
        other.updateAll(ImmutableMap.<String, Object>of("mass", "16", "flag", "true"), resolver);
        PropertiesStatistics merged = new PropertiesStatistics();
        merged.update("mass", "46.07", resolver);
        // Mass is DOUBLE here and INT in the other object, so the merge keeps DOUBLE. The flag
        // property exists only in the other object and is copied over as BOOLEAN.
        merged.updateAll(other);
        assertEquals(PropertyDbType.DOUBLE, merged.getPropertyType("mass").getDbType());
        assertEquals(PropertyDbType.BOOLEAN, merged.getPropertyType("flag").getDbType());
    }

    @Test
    public void keepsPropertyOrder() {
        PropertiesStatistics stats = new PropertiesStatistics();
        stats.update("b", "1", resolver);
        stats.update("a", "x", resolver);
        stats.update("c", "y", resolver);
        assertEquals(ImmutableList.of("b", "a", "c"), stats.getPropertyList());
        // Listed names come first in the given order. The unknown name "missing" is skipped, and
        // the unlisted "b" follows at the end.
        stats.setOrderOfProperties(ImmutableList.of("c", "missing", "a"));
        assertEquals(ImmutableList.of("c", "a", "b"), stats.getPropertyList());
    }
}
