package beldetia.jchem.ws2common.importer;

/**
 * How the values of an imported property are shown to the user.
 */
public enum PropertyDisplayType {
    /**
     * TEXT is the fallback for STRING and for no database type.
     */
    TEXT,
    NUMBER,
    BOOLEAN,
    DATETIME,
    BASE64,
    LINK,
    CHART,
    IMAGE,
    STRUCTURE,
    MARKUSH,
    REACTION
}
