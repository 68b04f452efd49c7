package beldetia.jchem.importer.util;

import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;

import java.util.Map;

public interface ImportMoleculeProvider {

    /**
     * Writes all molecules to out, reporting progress and cancellation through callback; returns
     * property statistics for the written data.
     */
    public PropertiesStatistics writeMolecules(MoleculeOutputStream out,
                                               ImportCallback callback) throws Exception;

    /**
     * May be used to list the headers that are supported by the implementation.
     * Do not mistake with the import callback which sets the progress state of the import.
     * @return a current list of headers
     */
    Map<String, HeaderInfo> getColumnHeaders();
}
