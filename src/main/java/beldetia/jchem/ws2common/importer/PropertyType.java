package beldetia.jchem.ws2common.importer;

/**
 * Type of one property: its database type, display type and the maximum value length seen
 * (null = unknown).
 */
public class PropertyType {

    /**
     * Null when the resolver gave no database type.
     */
    private PropertyDbType dbType;
    private PropertyDisplayType displayType;
    /**
     * Integer so null can mean unknown; statistics count null as 0 and never lower a recorded
     * length.
     */
    private Integer maxLength;

    public PropertyDbType getDbType() {
        return dbType;
    }

    public void setDbType(PropertyDbType dbType) {
        this.dbType = dbType;
    }

    public PropertyDisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(PropertyDisplayType displayType) {
        this.displayType = displayType;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }
}
