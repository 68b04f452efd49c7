package beldetia.jchem.ws2common.importer;

/**
 * Determines the type of a property from one of its values.
 */
public interface TypeResolver {

    /**
     * @param propertyName the property the value belongs to
     * @param value the sample value
     * @param old the type recorded so far for the property (never null; empty when none yet)
     * @return the type of this value and the value converted to that type
     */
    TypeResolverResult determineType(String propertyName, Object value, PropertyType old);
}
