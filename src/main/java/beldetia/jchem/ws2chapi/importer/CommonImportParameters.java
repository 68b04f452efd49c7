package beldetia.jchem.ws2chapi.importer;

import beldetia.jchem.ws2common.dto.PropertyMapping;

import java.util.List;

/**
 * The parameters every import through ImportMol needs.
 */
public interface CommonImportParameters {

    String getMonitorId();

    /**
     * @return a mutable list; the import adds the mappings of the columns it finds
     */
    List<PropertyMapping> getPropertyMappings();

    int getLookAheadBufferSize();

    /**
     * @return the input format given by the caller, or null to detect it
     */
    String getProvidedInputFormat();

    boolean fragmentStructures();
}
