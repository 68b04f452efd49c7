/*
 * Contract for producing an import source and its format information, given a progress callback, a
 * share of progress kept for later processing, and an executor.
 */
package beldetia.jchem.webservice2.util.importutil.importformat;

import beldetia.jchem.importer.util.ImportCallback;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

public interface ImportSupplier {

    public AnalyzedImportSource getImportSource(ImportCallback callback, double postProcessPercent, ExecutorService executor) throws IOException;
}
