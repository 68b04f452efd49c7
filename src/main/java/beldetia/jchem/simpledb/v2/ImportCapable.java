package beldetia.jchem.simpledb.v2;

import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;

/**
 * Implemented by targets that can receive molecules from an ImportMoleculeProvider.
 */
public interface ImportCapable {
	ImportResultResponse importData(ImportMoleculeProvider provider, ImportParameters param, boolean async);
	
	/**
	 * Returns the percent of the maximum work percent used by the upload. It is expected
	 * to be less than 100%. For example the upload can use 95% of the import work and 
	 * leave 5 percent for the HTTP transfer process.
	 */
	double getMaxUploadPercent();
}
