/* Stand-in for the structure-table database layer (not available here): inserts rows into a structure table over plain JDBC; structures are checked by the toolkit stand-in and stored as text. */
package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

/**
 * Inserts one structure row at a time into a structure table (cd_id generated, cd_structure and
 * the additional columns). Only the insert mode (1) is supported.
 */
public class UpdateHandler {

    /**
     * A parsed structure, kept as the text it was given in.
     */
    public static class RowData {
        private final String structure;

        RowData(String structure) {
            this.structure = structure;
        }
    }

    private static final int MODE_INSERT = 1;

    private final ConnectionHandler connHandler;
    private final String tableName;
    private final Object[] additionalValues;
    private final PreparedStatement insert;

    private boolean emptyStructuresAllowed = true;
    private String rowIdColumn;
    private RowData rowData;

    public UpdateHandler(ConnectionHandler connHandler, int mode, String tableName, String additionalColumns) throws SQLException {
        if (mode != MODE_INSERT) {
            throw new SQLException("Only the insert mode (1) is supported, not " + mode);
        }
        this.connHandler = connHandler;
        this.tableName = tableName;
        List<String> columns = Lists.newArrayList("cd_structure");
        columns.addAll(additionalColumns == null ? Collections.<String>emptyList()
                : Splitter.on(',').trimResults().omitEmptyStrings().splitToList(additionalColumns));
        this.additionalValues = new Object[columns.size() - 1];
        String sql = "INSERT INTO " + tableName + " (" + Joiner.on(", ").join(columns) + ") VALUES ("
                + Joiner.on(", ").join(Collections.nCopies(columns.size(), "?")) + ")";
        this.insert = connHandler.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
    }

    /**
     * Duplicate filtering is not done by this stand-in; callers always pass 0.
     */
    public void setDuplicateFiltering(int duplicateFiltering) {
    }

    public void setEmptyStructuresAllowed(boolean allowed) {
        this.emptyStructuresAllowed = allowed;
    }

    /**
     * Structures are stored as given, so the chiral flag is left as it is.
     */
    public void setSetChiralFlag(boolean setChiralFlag) {
    }

    /**
     * Names the column that also receives the generated id of each inserted row.
     */
    public void setROWID(String rowIdColumn) {
        this.rowIdColumn = rowIdColumn;
    }

    /**
     * Sets the value of an additional column, 1-based in the order of the additional-columns string.
     */
    public void setValueForAdditionalColumn(int index, Object value) {
        additionalValues[index - 1] = value;
    }

    /**
     * Binary structures are read as UTF-8 text: the toolkit stand-in has no binary format.
     */
    public RowData createRowData(byte[] structure) throws UpdateHandlerException {
        return createRowData(new String(structure, StandardCharsets.UTF_8));
    }

    public RowData createRowData(String structure) throws UpdateHandlerException {
        if (emptyStructuresAllowed && structure.trim().isEmpty()) {
            return new RowData(structure);
        }
        Molecule molecule;
        try {
            molecule = MolImporter.importMol(structure);
        } catch (MolFormatException e) {
            throw new UpdateHandlerException("Cannot parse structure: " + e.getMessage());
        }
        if (!emptyStructuresAllowed && molecule.getAtomArray().length == 0) {
            throw new UpdateHandlerException("Empty structures are not allowed!");
        }
        return new RowData(structure);
    }

    public void setRowData(RowData rowData) {
        this.rowData = rowData;
    }

    /**
     * Inserts the current row data with the additional column values and answers the generated
     * cd_id (answered whatever returnId says).
     */
    public int execute(boolean returnId) throws SQLException {
        insert.setString(1, rowData.structure);
        for (int i = 0; i < additionalValues.length; i++) {
            insert.setObject(i + 2, additionalValues[i]);
        }
        insert.executeUpdate();
        int id;
        try (ResultSet keys = insert.getGeneratedKeys()) {
            keys.next();
            id = keys.getInt(1);
        }
        if (rowIdColumn != null) {
            try (PreparedStatement update = connHandler.getConnection().prepareStatement(
                    "UPDATE " + tableName + " SET " + rowIdColumn + " = ? WHERE cd_id = ?")) {
                update.setInt(1, id);
                update.setInt(2, id);
                update.executeUpdate();
            }
        }
        return id;
    }

    /**
     * Nothing to do: this stand-in keeps no update logs.
     */
    public void saveUpdateLogs() {
    }

    public void close() throws SQLException {
        insert.close();
    }
}
