package beldetia.jchem.ws2common.dto;

/**
 * Data type of a column as the web service reports it.
 */
public enum FieldType {
    ID,
    INTEGER,
    BIGINTEGER,
    DOUBLE,
    DOUBLE_FIXED,
    BOOLEAN,
    DATETIME,
    TEXT,
    LINK,
    CHART,
    COMPLEX,
    BINARY,
    B64_BINARY,
    IMAGE,
    MOLECULE,
    STRUCTURE,
    EXPLODED_MOLECULE,
    STRUCTUREDATA,
    UNKNOWN
}
