package beldetia.jchem.ws2common.dto;

/**
 * Where the values of a column come from.
 */
public enum FieldSource {
    /** Fixed columns of the structure table (id, structure). */
    DATABASE_JCHEM,
    /** Columns the user's data brought. */
    DATABASE_USER,
    /** Values calculated while processing. */
    PROCESS
}
