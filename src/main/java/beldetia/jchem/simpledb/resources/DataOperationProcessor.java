/*
 * Executes a single data operation (delete, clear, update or insert) through a caller-supplied
 * executor and reports a message and row id. Inserts and updates can split a structure into
 * disconnected fragments, each stored as its own row in mrv format. The executor interface is the
 * only link to storage.
 */
package beldetia.jchem.simpledb.resources;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.ws2base.util.WsMolExporter;
import beldetia.jchem.ws2common.dto.DataOperation;
import beldetia.jchem.ws2common.dto.DataOperationResult;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.struc.Molecule;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class DataOperationProcessor {

    public static DataOperationResult process(DataOperation operation, DataOperationExecutor executor) throws Exception {
        Preconditions.checkArgument(operation != null, "DataOperation must be provided!");
        String structure = operation.getStructure();
        DataOperationResult result = new DataOperationResult();
        Integer rowId = operation.getRowId();
        switch (operation.getOperationType()) {
            case DELETE:
                // A filter with neither conditions nor simple conditions is rejected; without any
                // filter the delete falls through to deletion by row id.
                if (operation.getFilter() != null) {
                    boolean hasConditions = operation.getFilter().getConditions() != null;
                    boolean hasSimpleConditions = operation.getFilter().getSimpleConditions() != null;
                    if (hasConditions || hasSimpleConditions) {
                        executor.deleteMolecules(operation.getFilter());
                        result.setMessage("row(s) deleted successfully");
                        break;
                    } else {
                        throw new IllegalArgumentException("No conditions specified. For "
                                + "deleting all rows, use the CLEAR operationType!");
                    }
                }
                Preconditions.checkArgument(rowId != null, "cd_id must be provided for delete operation!");
                executor.deleteMolecule(rowId);
                result.setMessage("row deleted successfully: " + rowId);
                break;
            case CLEAR:
                // Clearing is a filtered delete with an empty filter.
                executor.deleteMolecules(new DbFilter());
                result.setMessage("table cleared successfully");
                break;
            case UPDATE:
                Preconditions.checkArgument(rowId != null, "cd_id must be provided for update operation!");
                // The returned id can differ from the requested one when a fragmented update
                // re-inserts rows.
                rowId = update(executor, structure, operation, rowId);
                result.setMessage("updated successfully: " + rowId);
                break;
            case INSERT:
                Preconditions.checkArgument(structure != null, "Molecule structure must be provided for insert operation!");
                rowId = insert(executor, structure, operation);
                result.setMessage("inserted successfully:" + rowId);
                break;
            default:
                throw new IllegalStateException("Unknown data opertaion type: " + operation.getOperationType());
        }
        // For CLEAR and filtered deletes this is the operation's row id as given, which may be
        // null.
        result.setRowId(rowId);
        return result;
    }

    private static int insert(DataOperationExecutor executor, String structure, DataOperation operation) throws Exception {
        // Stays -1 only if fragmentation yields no fragments.
        int cdId = -1;
        if (operation.getSettings() != null && operation.getSettings().isFragmented()) {
            List<String> fragments = fragment(structure);
            // Each fragment becomes a new row and the id of the last one is returned, e.g. three
            // fragments insert three rows and report the third id.
            for (String fragment : fragments) {
                cdId = executor.setMolecule(null, fragment, operation.getAdditionalData());
            }
        } else {
            cdId = executor.setMolecule(null, structure, operation.getAdditionalData());
        }
        return cdId;
    }

    private static int update(DataOperationExecutor executor, String structure, DataOperation operation, int cdId) throws Exception {
        if (operation.getSettings() != null && operation.getSettings().isFragmented()) {

            List<String> fragments = fragment(structure);

            // With several fragments the original row is deleted and all fragments inserted anew;
            // with one fragment the row is updated with the unsplit structure.
            if (fragments.size() > 1) {
                executor.deleteMolecule(cdId);
                return insert(executor, structure, operation);
            }
        }
        return executor.setMolecule(cdId, structure, operation.getAdditionalData());
    }

    private static List<String> fragment(String structure) {
        List<String> substructures = Lists.newArrayList();
        // If the structure cannot be parsed or exported, it is kept whole as the only element.
        try {
            Molecule[] fragments = MolImporter.importMol(structure).convertToFrags();
            for (Molecule m : fragments) {
                substructures.add(WsMolExporter.exportToFormat(m, "mrv"));
            }
        } catch (MolFormatException e) {
            //Omit the fragmentation
            substructures.add(structure);
        } catch (IOException e) {
            //Omit the fragmentation
            substructures.add(structure);
        }
        return substructures;
    }

    public interface DataOperationExecutor {

        public void deleteMolecules(DbFilter filter) throws Exception;

        public void deleteMolecule(Integer rowId) throws Exception;

        /**
         * Called with a null id for inserts and an existing id for updates; the returned id is
         * reported as the row id.
         */
        public Integer setMolecule(Integer cdId, String structure, Map<String, Object> additionalData) throws Exception;
    }

}
