package beldetia.jchem.ws2common.importer;

/**
 * The type a TypeResolver found for a value, together with the value converted to that type.
 */
public class TypeResolverResult {

    private final PropertyType type;
    /**
     * Handed back by PropertiesStatistics.updateAndGet; may differ from the input value.
     */
    private final Object value;

    public TypeResolverResult(PropertyType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public PropertyType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
