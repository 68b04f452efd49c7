/*
 * Turns the records of an ImportSource into database row data on a given executor, passing each
 * record to createRowData through the ordered processor factory and exposing the results as an
 * iterator. Each conversion borrows an UpdateHandler from the pool for the length of the call and
 * returns it afterward. Conversion failures come back as CalculatedRowData errors instead of
 * stopping the iteration.
 */
package beldetia.jchem.importer.rowdata;

import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.UpdateHandlerException;
import beldetia.jchem.importer.UpdateHandlerPool;
import beldetia.jchem.importer.source.ImportSource;
import beldetia.jchem.importer.source.ImportSourceRecord;
import beldetia.jchem.ws2base.util.ParallelProcessor;
import beldetia.jchem.ws2base.util.WsMolExporter;
import beldetia.jchem.ws2base.util.orderedprocessor.DefaultOrderedProcessorFactory;
import beldetia.jchem.ws2base.util.orderedprocessor.OrderedProcessorFactory;
import beldetia.struc.Molecule;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;

public class RowDataCalculator {

    private static final OrderedProcessorFactory PROCESSOR_FACTORY = new DefaultOrderedProcessorFactory();

    private final ImportSource source;
    private final UpdateHandlerPool updateHandlerPool;
    private final ExecutorService executor;

    /**
     * The processing context is ignored; each record is converted on its own.
     */
    private final ParallelProcessor.Processor<CalculatedRowData, ImportSourceRecord, String> rowDataProcessor = (input, context) -> createRowData(input);

    public RowDataCalculator(ImportSource source, UpdateHandlerPool updateHandlerPool, ExecutorService executor) {
        this.source = source;
        this.updateHandlerPool = updateHandlerPool;
        this.executor = executor;
    }

    /**
     * Each call builds a new processor over the same source.
     */
    public Iterator<CalculatedRowData> getRowDataIterator() {
        return PROCESSOR_FACTORY.newProcesor(executor, rowDataProcessor).createBufferedProcessor(source, null);
    }

    private CalculatedRowData createRowData(ImportSourceRecord record) throws NoSuchElementException, IllegalStateException, Exception {
        // Borrowed outside the try, so a failure to borrow propagates as an exception instead of
        // becoming an error result, and nothing is returned to the pool.
        UpdateHandler uh = updateHandlerPool.borrowObject();
        try {
            UpdateHandler.RowData rowData;
            switch (record.getType()) {
                case BINARY:
                    byte[] structureBytes = record.getByteArray();
                    if (structureBytes == null) {
                        throw new UpdateHandlerException("No binary structure found!");
                    }
                    rowData = uh.createRowData(structureBytes);
                    break;

                case MOLECULE:
                    Molecule structure = record.getMolecule();
                    if (structure == null) {
                        throw new UpdateHandlerException("No structure found!");
                    }
                    // Molecule records are first exported to the binary mrv format and converted
                    // from those bytes.
                    rowData = uh.createRowData(WsMolExporter.exportToBinFormat(structure, "mrv"));
                    break;
                case STRING:
                    String structureString = record.getString();
                    // An empty string is refused just like a missing one.
                    if (structureString == null || "".equals(structureString)) {
                        throw new UpdateHandlerException("No string structure found!");
                    }
                    rowData = uh.createRowData(structureString);
                    break;
                default:
                    throw new IllegalStateException("Unhandled enum value: " + record.getType());
            }
            return new CalculatedRowData(record, rowData);
        }
        catch (Exception e) {
            return new CalculatedRowData(record, e);
        }
        finally {
            // Runs on success and on error alike, so the borrowed handler always goes back to the
            // pool.
            updateHandlerPool.returnObject(uh);
        }
    }

}
