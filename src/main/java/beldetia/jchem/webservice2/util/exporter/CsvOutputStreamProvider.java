/*
 * Writes molecules as delimited text rows. getOutputStream writes one header row, STRUCTURE
 * followed by each header's label in the map's iteration order, and returns a stream whose write
 * adds one row per molecule. The structure is written as SMARTS for reactions and SMILES
 * otherwise. Extra values arrive through processAdditionalData callbacks and go into slot
 * columnIndex + 1, so they line up with the header only if the callback index follows the same map
 * order. The single CSVWriter is shared by write, flush and close.
 */
package beldetia.jchem.webservice2.util.exporter;

import au.com.bytecode.opencsv.CSVWriter;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.dto.TextAdditionalDataProcessor;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStreamProvider;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.struc.Molecule;

import com.beldetia.connect.common.dto.BatchResult;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvOutputStreamProvider implements MoleculeOutputStreamProvider {

    static final Logger LOG = LoggerFactory.getLogger(CsvOutputStreamProvider.class);
    
    private char separator;

    public CsvOutputStreamProvider() {
	this(',');
    }

    /**
     * The separator is the field delimiter; the factory passes ',' for csv and '\t' for tsv.
     */
    public CsvOutputStreamProvider(char separator) {
	this.separator = separator;
    }

    @Override
    public MoleculeOutputStream getOutputStream(String tableName, final Map<String, HeaderInfo> columnHeaders, OutputStream out) throws Exception {
	// No charset is given, so the platform default encoding is used, and text may stay buffered
	// until flush or close.
	final CSVWriter csvWriter = new CSVWriter(new OutputStreamWriter(out), separator);
	// One slot more than there are headers, because slot 0 holds the structure column.
	String[] csvHeaders = new String[columnHeaders.size() + 1];
	csvHeaders[0] = "STRUCTURE";
	int i = 1;
	for (HeaderInfo header : columnHeaders.values()) {
	    csvHeaders[i++] = header.getLabel();
	}
	csvWriter.writeNext(csvHeaders);
	return new MoleculeOutputStream() {
	    final String exportStructure(ChMolecule structure) throws IOException {
		Molecule mol = structure.getMolecule();
		if (mol.isReaction()) {
		    return structure.exportToFormat("smarts");
		} else {
		    return structure.exportToFormat("smiles");
		}
	    }

	    @Override
	    public void write(ChMolecule mol, Map<String, BatchResult<?>> preCalculatedFields) throws Exception {		
		// Each row gets a fresh array; a slot that no callback fills stays null.
		final String[] line = new String[columnHeaders.size() + 1];
		line[0] = exportStructure(mol);
		mol.processAdditionalData(columnHeaders,  new TextAdditionalDataProcessor() {		    
		    @Override
		    protected void onProperty(int columnIndex, String key, String value) {
			// The offset of one skips slot 0, which is already taken by the main structure.
			line[columnIndex + 1] = value;
		    }

		    @Override
		    public void onStructureValue(int columnIndex, String key, ChMolecule mol) {
			try {
			    line[columnIndex + 1] = exportStructure(mol);
			} catch (IOException e) {
			    // A failed export is only logged, so the slot stays unset and the row is still
			    // written.
			    LOG.warn(e.getMessage(), e);			   
			}			
		    }
		});
		csvWriter.writeNext(line);
	    }
	    
	    @Override
	    public void flush() throws IOException {
		csvWriter.flush();
	    }
	    
	    @Override
	    public void close() throws IOException {
		csvWriter.close();
	    }
	    
	};
    }
}
