/*
 * Holds the options of one database column made for an imported property; it has only setters, so
 * the fields are filled here and read by whatever serializes the object.
 */
package beldetia.jchem.ws2common.dto;

import beldetia.jchem.ws2common.importer.PropertyDisplayType;

/**
 * Options of one database column made for an imported property.
 */
public class DBColumnOptions {

    private String label;
    private String name;
    private String typeName;
    private PropertyDisplayType displayType;
    private int size;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setDisplayType(PropertyDisplayType displayType) {
        this.displayType = displayType;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
