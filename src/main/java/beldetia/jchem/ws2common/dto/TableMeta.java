package beldetia.jchem.ws2common.dto;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

/**
 * User-facing meta data of a table: name, label, creation time and free additional data.
 */
public class TableMeta {

    private String name;
    private String label;
    private Date created;
    /**
     * Insertion-ordered and never null unless replaced; the import's additional data is merged
     * into it.
     */
    private Map<String, Object> additionalData = Maps.newLinkedHashMap();

    public TableMeta(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Map<String, Object> getAdditionalData() {
        return additionalData;
    }

    /**
     * Applies a table operation: sets the new label when it gives one.
     */
    public void update(TableOperation operation) {
        // A null label keeps the current one, so an empty body changes nothing; an empty string
        // still replaces it.
        if (operation.getTableLabel() != null) {
            this.label = operation.getTableLabel();
        }
    }
}
