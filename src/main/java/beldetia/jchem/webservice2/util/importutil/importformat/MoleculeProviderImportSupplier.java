/*
 * Supplier for molecules already parsed by a provider, so no byte stream or format detection is
 * involved. The constructor builds format information from the type resolver and the given
 * statistics, then merges in statistics derived from the provider's column headers.
 * getImportSource iterates the provider's molecules with the callback attached; postProcessPercent
 * and the executor are not used.
 */
package beldetia.jchem.webservice2.util.importutil.importformat;

import beldetia.jchem.importer.format.ImportFormatInformation;
import beldetia.jchem.importer.source.ChMoleculeImportSource;
import beldetia.jchem.importer.source.ImportSource;
import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.importer.util.ImportMoleculeIterator;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.webservice2.util.importutil.PropertyStatistics2HeaderInfo;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.TypeResolver;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

public class MoleculeProviderImportSupplier implements ImportSupplier {

    private final ImportMoleculeProvider molProvider;
    private final ImportFormatInformation formatInfo;

    public MoleculeProviderImportSupplier(ImportMoleculeProvider molProvider, TypeResolver typeResolver, PropertiesStatistics propStats) {
        this.molProvider = molProvider;
        formatInfo = new ImportFormatInformation(typeResolver, propStats);
        // The provider's headers are converted with getStats and merged into the statistics passed
        // in.
        formatInfo.getPropertiesStatistic().updateAll(PropertyStatistics2HeaderInfo.getStats(molProvider.getColumnHeaders()));
    }

    @Override
    public AnalyzedImportSource getImportSource(ImportCallback callback, double postProcessPercent, ExecutorService executor) throws IOException {
        // Each call wraps the same provider in a new iterator and shares a single format
        // information object.
        ImportSource is = new ChMoleculeImportSource(new ImportMoleculeIterator(molProvider, callback), formatInfo);
        return new AnalyzedImportSource(formatInfo, is);
    }
}
