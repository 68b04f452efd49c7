/*
 * Ties one imported property, found by its name, to a target column given by column name, label
 * and database column name, with an optional display type.
 */
package beldetia.jchem.ws2common.dto;

import beldetia.jchem.ws2common.importer.PropertyDisplayType;

/**
 * Maps an imported property to a column; its display type, when given, overrides the type
 * derived from the values.
 */
public class PropertyMapping {

    private String propertyName;
    private String columnName;
    private String columnLabel;
    private String dbColumnName;
    /**
     * Null leaves the display type to be derived; a given one can still be reset by
     * PropertiesStatistics.validateDisplayTypes if it does not fit the final database type.
     */
    private PropertyDisplayType type;

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setColumnLabel(String columnLabel) {
        this.columnLabel = columnLabel;
    }

    public void setDbColumnName(String dbColumnName) {
        this.dbColumnName = dbColumnName;
    }

    public PropertyDisplayType getType() {
        return type;
    }

    public void setType(PropertyDisplayType type) {
        this.type = type;
    }
}
