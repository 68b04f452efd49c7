package beldetia.jchem.simpledb.conditions.simple;

/**
 * Answers the Java class that the values of a field are parsed into and compared as.
 */
public interface TypeProvider {

    /**
     * One class per field, used both to parse its values and to compare them.
     */
    Class<?> getType(String fieldName);
}
