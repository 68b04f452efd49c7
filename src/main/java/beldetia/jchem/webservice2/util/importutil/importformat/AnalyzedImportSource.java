/*
 * Immutable pair of the import format information and the import source built for it, as returned
 * by each ImportSupplier.
 */
package beldetia.jchem.webservice2.util.importutil.importformat;

import beldetia.jchem.importer.format.ImportFormatInformation;
import beldetia.jchem.importer.source.ImportSource;

public class AnalyzedImportSource {

    private final ImportFormatInformation formatInfo;
    private final ImportSource source;

    public AnalyzedImportSource(ImportFormatInformation formatInfo, ImportSource source) {
        this.formatInfo = formatInfo;
        this.source = source;
    }

    public ImportFormatInformation getFormatInfo() {
        return formatInfo;
    }

    public ImportSource getSource() {
        return source;
    }

}
