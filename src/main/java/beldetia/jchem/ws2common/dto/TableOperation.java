package beldetia.jchem.ws2common.dto;

/**
 * Change of a table's meta data (PUT on the table): the new label.
 */
public class TableOperation {

    /**
     * Null keeps the current label; see TableMeta.update.
     */
    private String tableLabel;

    public String getTableLabel() {
        return tableLabel;
    }
}
