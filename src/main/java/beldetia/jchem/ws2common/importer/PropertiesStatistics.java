package beldetia.jchem.ws2common.importer;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-property type statistics (database type, display type and maximum value length) collected
 * from sample values. Types widen as values come: INT and DOUBLE give DOUBLE, BLOB stays BLOB (a
 * binary or structure value cannot be kept as text), any other difference gives STRING.
 */
public class PropertiesStatistics {

    /**
     * Linked map keeps properties in first-seen order, which getPropertyList relies on; read and
     * written under this object's lock.
     */
    private final Map<String, PropertyType> types = Maps.newLinkedHashMap();
    /**
     * Kept as the caller's list, not copied.
     */
    private List<String> orderOfProperties;

    /**
     * Records the type of one value; null values are ignored.
     */
    public void update(String key, Object value, TypeResolver typeResolver) {
        updateAndGet(key, value, typeResolver);
    }

    /**
     * Records an explicit type; a null length counts as 0.
     */
    public void update(String key, PropertyDbType dbType, PropertyDisplayType displayType, Integer maxLength) {
        PropertyType type = new PropertyType();
        type.setDbType(dbType);
        type.setDisplayType(displayType);
        type.setMaxLength(maxLength);
        // Value length 0, so only the explicit maxLength counts.
        processNewType(key, type, 0);
    }

    /**
     * Like {@link #update(String, Object, TypeResolver)}, and answers the value as the type
     * resolver converted it (null for a null value).
     */
    public Object updateAndGet(String key, Object value, TypeResolver typeResolver) {
        // A property seen only as null never gets a type.
        if (value == null) {
            return null;
        }
        TypeResolverResult result = detectType(key, value, typeResolver);
        // Length of the string form, e.g. the Double 3.25 counts 4 characters.
        processNewType(key, result.getType(), value.toString().length());
        return result.getValue();
    }

    /**
     * Merges the types of another statistics into this one.
     */
    public void updateAll(PropertiesStatistics other) {
        for (String key : other.getPropertyList()) {
            // Value length 0, so only the other side's recorded length counts; max lengths combine
            // as the larger one.
            processNewType(key, other.getPropertyType(key), 0);
        }
    }

    public void updateAll(Map<String, Object> values, TypeResolver typeResolver) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            update(entry.getKey(), entry.getValue(), typeResolver);
        }
    }

    /**
     * The known properties: first those named by {@link #setOrderOfProperties(List)}, in that
     * order, then the others in the order they were first seen.
     */
    public synchronized List<String> getPropertyList() {
        // The set keeps each key once, so ordered keys are not repeated by the addAll below.
        Set<String> result = Sets.newLinkedHashSet();
        if (orderOfProperties != null) {
            for (String key : orderOfProperties) {
                // Names in the order list that were never seen are skipped.
                if (types.containsKey(key)) {
                    result.add(key);
                }
            }
        }
        result.addAll(types.keySet());
        return new ArrayList<>(result);
    }

    /**
     * @return the type recorded for the property, null for an unknown property
     */
    public synchronized PropertyType getPropertyType(String key) {
        return types.get(key);
    }

    /**
     * Sets the preferred property order; the list is kept as given, so a live view follows its
     * source.
     */
    public synchronized void setOrderOfProperties(List<String> propertyNames) {
        this.orderOfProperties = propertyNames;
    }

    /**
     * Called once all values are seen: a display type that does not fit the final database type
     * (e.g. NUMBER on a STRING column, as a mapping may ask for) is reset to the default one of
     * that database type.
     */
    public void validateDisplayTypes() {
        // Read through the overridable getter first, so subclasses finish their pending updates.
        List<String> keys = getPropertyList();
        // The key list is taken before the lock; types is then read and rewritten under it.
        synchronized (this) {
            for (String key : keys) {
                PropertyType type = types.get(key);
                // A null display type does not fit either, so it also gets the default.
                if (type != null && !fits(type.getDbType(), type.getDisplayType())) {
                    types.put(key, newType(type.getDbType(), defaultDisplayType(type.getDbType()), type.getMaxLength()));
                }
            }
        }
    }

    /**
     * Asks the type resolver for the type of the value, handing it the type recorded so far (an
     * empty one for a new property).
     */
    protected TypeResolverResult detectType(String key, Object value, TypeResolver typeResolver) {
        PropertyType old;
        synchronized (this) {
            old = types.get(key);
        }
        // The resolver runs outside the lock; processNewType re-reads the current type before
        // merging.
        return typeResolver.determineType(key, value, old == null ? new PropertyType() : old);
    }

    /**
     * Merges a detected type and the length of its value into the statistics.
     */
    protected synchronized void processNewType(String key, PropertyType type, int valueLength) {
        PropertyType old = types.get(key);
        // E.g. value "abc" with no explicit length gives 3; an explicit 10 gives 10.
        int maxLength = Math.max(valueLength, lengthOf(type));
        if (old == null) {
            // First sighting: a missing display type takes the default of the database type.
            PropertyDisplayType displayType = type.getDisplayType() != null ? type.getDisplayType() : defaultDisplayType(type.getDbType());
            types.put(key, newType(type.getDbType(), displayType, maxLength));
            return;
        }
        // E.g. INT then DOUBLE gives DOUBLE, INT then STRING gives STRING, STRING then BLOB gives
        // BLOB.
        PropertyDbType dbType = widen(old.getDbType(), type.getDbType());
        PropertyDisplayType displayType = mergeDisplayType(old, type, dbType);
        // The recorded length never shrinks.
        types.put(key, newType(dbType, displayType, Math.max(maxLength, lengthOf(old))));
    }

    private static PropertyDbType widen(PropertyDbType a, PropertyDbType b) {
        // No old type takes the new one; equal types stay.
        if (a == null || a == b) {
            return b;
        }
        // A value without a database type leaves the recorded one.
        if (b == null) {
            return a;
        }
        // BLOB absorbs every other type.
        if (a == PropertyDbType.BLOB || b == PropertyDbType.BLOB) {
            return PropertyDbType.BLOB;
        }
        if ((a == PropertyDbType.INT || a == PropertyDbType.DOUBLE) && (b == PropertyDbType.INT || b == PropertyDbType.DOUBLE)) {
            return PropertyDbType.DOUBLE;
        }
        // E.g. BOOLEAN with DATETIME, or INT with STRING.
        return PropertyDbType.STRING;
    }

    /**
     * Keeps the display type of the side whose database type survived the widening, or takes the
     * default display type of the widened database type.
     */
    private static PropertyDisplayType mergeDisplayType(PropertyType old, PropertyType type, PropertyDbType dbType) {
        if (old.getDisplayType() == null) {
            return type.getDisplayType() != null ? type.getDisplayType() : defaultDisplayType(dbType);
        }
        if (type.getDisplayType() == null || type.getDisplayType() == old.getDisplayType() || dbType == old.getDbType()) {
            return old.getDisplayType();
        }
        // E.g. old INT/NUMBER and new BLOB/IMAGE give BLOB with IMAGE.
        if (dbType == type.getDbType()) {
            return type.getDisplayType();
        }
        // Neither side's database type survived, e.g. INT/NUMBER with BOOLEAN/BOOLEAN gives STRING
        // with TEXT.
        return defaultDisplayType(dbType);
    }

    private static boolean fits(PropertyDbType dbType, PropertyDisplayType displayType) {
        // A missing display type never fits, so validation always assigns the default.
        if (displayType == null) {
            return false;
        }
        switch (displayType) {
            case NUMBER:
                return dbType == PropertyDbType.INT || dbType == PropertyDbType.DOUBLE;
            case BOOLEAN:
                return dbType == PropertyDbType.BOOLEAN;
            case DATETIME:
                return dbType == PropertyDbType.DATETIME;
            // TEXT and the rich types, e.g. LINK, IMAGE or STRUCTURE, fit any database type.
            default:
                return true;
        }
    }

    private static PropertyDisplayType defaultDisplayType(PropertyDbType dbType) {
        // A property without a database type shows as TEXT.
        if (dbType == null) {
            return PropertyDisplayType.TEXT;
        }
        switch (dbType) {
            case INT:
            case DOUBLE:
                return PropertyDisplayType.NUMBER;
            case BOOLEAN:
                return PropertyDisplayType.BOOLEAN;
            case DATETIME:
                return PropertyDisplayType.DATETIME;
            case BLOB:
                return PropertyDisplayType.BASE64;
            default:
                return PropertyDisplayType.TEXT;
        }
    }

    private static int lengthOf(PropertyType type) {
        // An unknown length counts as 0.
        return type.getMaxLength() == null ? 0 : type.getMaxLength();
    }

    private static PropertyType newType(PropertyDbType dbType, PropertyDisplayType displayType, Integer maxLength) {
        PropertyType result = new PropertyType();
        result.setDbType(dbType);
        result.setDisplayType(displayType);
        result.setMaxLength(maxLength);
        return result;
    }
}
