/*
 * Supplier for a single-pass stream. Format detection reads only a bounded look-ahead, and the
 * stream returned by the analyzer, not the original one, is what gets imported. Analysis reports
 * no progress, so read progress spans 0 up to 100 minus postProcessPercent, using the given
 * content length when one is known.
 */
package beldetia.jchem.webservice2.util.importutil.importformat;

import beldetia.jchem.importer.format.ImportFormatAnalyzer;
import beldetia.jchem.importer.format.ImportFormatInformation;
import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.ws2common.importer.TypeResolver;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

public class InputStreamImportSupplier extends AbstractStreamImportSupplier {

    private final InputStream in;
    private final Long contentLength;
    private final int lookAheadBufferSize;
    private final String providedFormat;
    private final TypeResolver typeResolver;

    public InputStreamImportSupplier(InputStream in, Long contentLength, int lookAheadBufferSize, String providedFormat, boolean fragmentStructures, TypeResolver typeResolver) {
        super(fragmentStructures);
        Preconditions.checkArgument(in != null, "InputStream must be provided for InputStreamImportFormatSupplier");
        this.in = in;
        this.contentLength = contentLength;
        this.lookAheadBufferSize = lookAheadBufferSize;
        this.providedFormat = providedFormat;
        this.typeResolver = typeResolver;
    }

    @Override
    protected AnalyzedData analyze(ImportCallback callback, ExecutorService executor) throws IOException {
        ImportFormatAnalyzer analyzer = new ImportFormatAnalyzer();

        // Content no larger than the buffer uses half its length as look-ahead. Example: 1000
        // bytes with a 4096-byte buffer gives 500. An unknown or larger length keeps the
        // configured size.
        if (contentLength != null && contentLength <= lookAheadBufferSize) {
            //small input: look ahead over half of the content
            analyzer.setLookAheadBufferSize( new Long(contentLength / 2).intValue());
        } else {
            analyzer.setLookAheadBufferSize(lookAheadBufferSize);
        }

        InputStream analyzed;
        try {
            analyzed = analyzer.analyzeInput(in, typeResolver, providedFormat, executor);
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage(), e);
        }

        ImportFormatInformation formatInfo = analyzer.getDataFormat();
        checkAndOverrideFormat(providedFormat, formatInfo);
        return new AnalyzedData(analyzed, contentLength, formatInfo, 0.0);
    }

}
