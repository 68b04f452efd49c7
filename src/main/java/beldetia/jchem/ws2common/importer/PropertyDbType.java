package beldetia.jchem.ws2common.importer;

/**
 * Storage type of an imported property (the kind of database column it needs).
 */
public enum PropertyDbType {
    /**
     * Widening depends on these: INT and DOUBLE merge to DOUBLE, BLOB absorbs all.
     */
    INT,
    DOUBLE,
    STRING,
    BOOLEAN,
    DATETIME,
    BLOB
}
