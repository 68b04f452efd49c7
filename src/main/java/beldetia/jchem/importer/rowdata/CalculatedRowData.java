/*
 * Result of converting one import record: the record with either its row data or the exception
 * raised, so a failure travels with its record instead of ending the run.
 */
package beldetia.jchem.importer.rowdata;

import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.importer.source.ImportSourceRecord;

public class CalculatedRowData {

    private final ImportSourceRecord rec;
    private final UpdateHandler.RowData rowData;
    private final Exception error;

    public CalculatedRowData(ImportSourceRecord rec, UpdateHandler.RowData rowData) {
        this.rec = rec;
        this.rowData = rowData;
        this.error = null;
    }

    public CalculatedRowData(ImportSourceRecord rec, Exception error) {
        this.rec = rec;
        this.rowData = null;
        this.error = error;
    }

    public ImportSourceRecord getRec() {
        return rec;
    }

    public UpdateHandler.RowData getRowData() {
        return rowData;
    }

    public Exception getError() {
        return error;
    }

    /**
     * Success depends only on the error being absent; the row data constructor does not check its
     * argument for null.
     */
    public boolean isSuccessful() {
        return error == null;
    }

}
