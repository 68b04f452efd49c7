/*
 * Supplier for content that can be opened more than once. analyze reads the whole ByteSource to
 * detect its format, reporting progress from 0 to 20 percent, then opens a fresh stream for the
 * import itself. The byte count from that pass becomes the length handed on, so import progress is
 * reported even when no content length was given.
 */
package beldetia.jchem.webservice2.util.importutil.importformat;

import beldetia.jchem.importer.format.ImportFormatAnalyzer;
import beldetia.jchem.importer.format.ImportFormatInformation;
import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.webservice2.util.importutil.ForwardingInputStream;
import beldetia.jchem.ws2common.importer.TypeResolver;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

public class ByteSourceImportSupplier extends AbstractStreamImportSupplier {

    private final ByteSource source;
    private final Long contentLength;
    private final String providedFormat;
    private final TypeResolver typeResolver;

    public ByteSourceImportSupplier(ByteSource source, Long contentLength, String providedFormat, boolean fragmentStructures, TypeResolver typeResolver) {
        super(fragmentStructures);
        Preconditions.checkArgument(source != null, "ByteSource must be provided from ByteSourceImportFormatSupplier");
        this.source = source;
        this.contentLength = contentLength;
        this.providedFormat = providedFormat;
        this.typeResolver = typeResolver;
    }

    @Override
    protected AnalyzedData analyze(ImportCallback callback, ExecutorService executor) throws IOException {
        // Share of overall progress reserved for the analysis pass; import progress starts from
        // here.
        final double percentProcessed = 20.0;
        ImportFormatAnalyzer analyzer = new ImportFormatAnalyzer();

        // the full analysis pass reports progress up to percentProcessed
        ForwardingInputStream fin = new ForwardingInputStream(source.openStream(), bytesRead -> {
            if (contentLength == null) {
                return;
            }
            // Example: length 2000 and 500 bytes read give 0.25 × 20 = 5.0 percent; with no known
            // length no progress is reported during analysis.
            double percent = (double) bytesRead / contentLength * percentProcessed;
            callback.setProgress(round(percent, 2));
        });

        // The stream is closed even when analysis throws.
        try {
            analyzer.analyzeInputfully(fin, typeResolver, null, providedFormat, executor);
        } finally {
            fin.close();
        }

        ImportFormatInformation formatInfo = analyzer.getDataFormat();
        checkAndOverrideFormat(providedFormat, formatInfo);
        // The first stream was consumed by the full analysis, so a new one is opened for
        // importing.
        return new AnalyzedData(source.openStream(), fin.getBytesRead(), formatInfo, percentProcessed);
    }

}
