/*
 * Shared base for suppliers that import from a byte stream. A subclass's analyze detects the
 * format and returns the stream to import, its length and how much progress analysis has already
 * reported. getImportSource wraps that stream so each read advances progress from that starting
 * point up to 100 minus postProcessPercent, then picks a reader. If the wrapped stream is an
 * ObjectInputStream, records are read as serialized molecule objects; otherwise a record reader
 * parses them, fragmenting structures when the constructor flag asks for it.
 */
package beldetia.jchem.webservice2.util.importutil.importformat;

import beldetia.jchem.importer.format.ImportFormatInformation;
import beldetia.jchem.importer.source.ChMoleculeImportSource;
import beldetia.jchem.importer.source.ImportSource;
import beldetia.jchem.importer.source.MRecordReaderImportSource;
import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.webservice2.util.importutil.ForwardingInputStream;
import beldetia.jchem.webservice2.util.objectstream.ChMoleculeObjectStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractStreamImportSupplier implements ImportSupplier {

    /**
     * Result of analyze: the stream to import, its length or null when unknown, the detected
     * format, and the percentage already reported, which is where read progress starts.
     */
    protected static class AnalyzedData {

        private final InputStream in;
        private final Long contentLength;
        private final ImportFormatInformation formatInfo;
        private final double percentProcessed;

        public AnalyzedData(InputStream in, Long contentLength, ImportFormatInformation formatInfo, double percentProcessed) {
            this.in = in;
            this.contentLength = contentLength;
            this.formatInfo = formatInfo;
            this.percentProcessed = percentProcessed;
        }

        public InputStream getIn() {
            return in;
        }

        public Long getContentLength() {
            return contentLength;
        }

        public ImportFormatInformation getFormatInfo() {
            return formatInfo;
        }

        public double getPercentProcessed() {
            return percentProcessed;
        }
    }
    private final static Logger LOG = LoggerFactory.getLogger(AbstractStreamImportSupplier.class);
    private final boolean fragmentStructures;

    protected AbstractStreamImportSupplier(boolean fragmentStructures) {
        this.fragmentStructures = fragmentStructures;
    }

    protected abstract AnalyzedData analyze(ImportCallback callback, ExecutorService executor) throws IOException;

    /**
     * A non-null provided format always replaces the detected one; the prefix test only chooses
     * between a warning and an info log. Example: detected "abc" and provided "abc:x" logs info,
     * while provided "xyz" logs a warning. A null provided format leaves detection untouched.
     */
    protected static void checkAndOverrideFormat(String providedFormat, ImportFormatInformation determinedFormat) {
        if (providedFormat != null) {
            if (!providedFormat.startsWith(determinedFormat.getFileFormat())) {
                LOG.warn("provided input format is not compatible with detected {} <> {}, problems may occur",
                        providedFormat, determinedFormat.getFileFormat());
            } else {
                LOG.info("overriding detected inputFormat: {} -> {}",
                        determinedFormat.getFileFormat(), providedFormat);
            }
            determinedFormat.setFileFormat(providedFormat);
        }
    }


    @Override
    public AnalyzedImportSource getImportSource(ImportCallback callback, double postProcessPercent, ExecutorService executor) throws IOException {
        // Analysis must finish before reading starts, because its format and starting percentage
        // drive the reader choice and the progress formula.
        final AnalyzedData data = analyze(callback, executor);

        InputStream finalInputStream = ChMoleculeObjectStream.wrapObjectInputStream(new ForwardingInputStream(data.getIn(), bytesRead -> {
            if (data.getContentLength() == null) { //handle unknown file sizes
                return;
            }
            // Example: 20 percent already reported, postProcessPercent 10, length 1000, 500 bytes
            // read: 20 + 0.5 × 70 = 55.0.
            double percent = data.getPercentProcessed()
                    + (double) bytesRead / data.getContentLength() * (100.0 - data.getPercentProcessed() - postProcessPercent);
            callback.setProgress(round(percent, 2));
        }));

        ImportSource source;
        // The wrapper decides whether the content is a serialized object stream, and that test
        // selects the import source.
        if (finalInputStream instanceof ObjectInputStream) {
            source = new ChMoleculeImportSource(new ChMoleculeObjectStream((ObjectInputStream) finalInputStream), data.getFormatInfo());
        } else {
            source = new MRecordReaderImportSource(finalInputStream, data.getFormatInfo(), fragmentStructures);
        }

        return new AnalyzedImportSource(data.getFormatInfo(), source);
    }

    /**
     * Rounds half up to the given precision; NaN is treated as 0.
     */
    protected static double round(double value, int precision) {
        // NaN arises, for example, from 0 bytes read over a length of 0; it is reported as 0.
        double finalValue = (Double.isNaN(value) ? 0.0 : value);
        // BigDecimal(double) keeps the exact binary value, so 0.125, which is exact in binary,
        // rounds to 0.13 at precision 2.
        return new BigDecimal(finalValue).setScale(precision, RoundingMode.HALF_UP).doubleValue();

    }
}
