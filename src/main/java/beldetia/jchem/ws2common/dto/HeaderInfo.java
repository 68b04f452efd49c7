/*
 * Describes one output column as a mutable bean. Every field has a plain getter and setter, except
 * that the label falls back to the name.
 */
package beldetia.jchem.ws2common.dto;

/**
 * Column description: name, label, type, source, maximum length, database column name and the
 * sortable and editable flags.
 */
public class HeaderInfo {

    private String name;
    private String label;
    private FieldType type;
    private FieldSource source;
    /**
     * Boxed, so unlike the flags below it can stay null when no length is set.
     */
    private Integer maxLength;
    private String dbColumnName;
    /**
     * Both flags default to false, so a column is neither sortable nor editable until set.
     */
    private boolean canSort;
    private boolean canEdit;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The label, or the name when the column has no label of its own.
     */
    public String getLabel() {
        // Setting the label back to null restores the fallback; an empty label is kept, so "" does
        // not fall back to the name.
        return label != null ? label : name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public FieldType getType() {
        return type;
    }

    public void setType(FieldType type) {
        this.type = type;
    }

    public FieldSource getSource() {
        return source;
    }

    public void setSource(FieldSource source) {
        this.source = source;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public String getDbColumnName() {
        return dbColumnName;
    }

    public void setDbColumnName(String dbColumnName) {
        this.dbColumnName = dbColumnName;
    }

    public boolean isCanSort() {
        return canSort;
    }

    public void setCanSort(boolean canSort) {
        this.canSort = canSort;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }
}
