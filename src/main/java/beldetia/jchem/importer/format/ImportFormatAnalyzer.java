/*
 * Detects the format of molecule data and gathers statistics for each property, either by reading
 * a whole stream or by looking only at its first bytes. The streaming path buffers the input and
 * runs the analysis on its own thread over a bounded, marked prefix. It then rewinds and forwards
 * every byte through a pipe, so the caller still receives the complete data after analysis. Each
 * analysis replaces the shared format field, which getDataFormat exposes; after analyzeInput
 * returns, that field already holds the finished result. analyzeAndImport makes the same full pass
 * while collecting every molecule into a list.
 */
package beldetia.jchem.importer.format;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.ws2common.importer.TypeResolver;
import beldetia.jchem.ws2common.util.UnitNormalizer;
import beldetia.struc.Molecule;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes content in order to understand the basic details like format or properties used in the data
 */
public class ImportFormatAnalyzer {

    private static final Logger LOG = LoggerFactory.getLogger(ImportFormatAnalyzer.class);
    /**
     * Result of the latest analysis: replaced at the start of each analyzeInputfully call and on
     * empty input, null before any analysis has run.
     */
    private ImportFormatInformation format;

    public interface FileSizeFormatter {
        String formatSize(long size);
    }

    private static final int DEFAULT_LOOK_AHEAD_BUFFER_SIZE = 1024 * 1024;
    /**
     * Bytes analyzed by analyzeInput, 1 MiB by default; the same value sizes the buffer, the mark
     * and the read limit, so the later reset stays valid.
     */
    private int lookAheadBufferSize = DEFAULT_LOOK_AHEAD_BUFFER_SIZE;

    public int getLookAheadBufferSize() {
        return lookAheadBufferSize;
    }

    public void setLookAheadBufferSize(int lookAheadBufferSize) {
        this.lookAheadBufferSize = lookAheadBufferSize;
    }

    /**
     * Used only to make byte counts readable in log messages.
     */
    private FileSizeFormatter fileSizeFormatter = UnitNormalizer.FILE_SIZE_FORMATTER::getFormattedValue;


    /**
     * First it reads the InputSource then goes on with a new thread, which produce
     * an InputSource.
     */
    public InputStream analyzeInput(final InputStream in, final TypeResolver typeResolver, final String format,
                                    final ExecutorService executor) throws MolFormatException, IOException, InterruptedException {
        // Passing no additional properties means every value comes from the molecules themselves.
        return analyzeInput(in, typeResolver, (Map<String, Object>) null, format, executor);
    }

    /**
     * Each analyzeInput call starts a fresh thread from this factory; the executor argument only
     * goes to the property statistics.
     */
    private static final ThreadFactory ANALYZER_THREADFACTORY = new ThreadFactoryBuilder().setNameFormat("InputAnalyzerThread-%s").build();


    private InputStream analyzeInput(InputStream in, final TypeResolver typeResolver, final Map<String, Object> additionalProperties,
                                     final String format, final ExecutorService executor) throws MolFormatException, IOException, InterruptedException
    {
        // The forwarding thread writes and the caller reads; as with any piped stream, the writer
        // blocks while the pipe buffer is full until the caller reads more.
        final PipedInputStream result = new PipedInputStream();
        final OutputStream out = new PipedOutputStream(result);
        // Zero initial permits make the caller wait until the forwarder releases one after the
        // analysis, whether it succeeded or failed.
        final Semaphore semaphore = new Semaphore(0);
        // Carries an analysis failure from the forwarding thread back to the calling thread.
        final AtomicReference<Throwable> error = new AtomicReference<>();
        final BufferedInputStream buff = new BufferedInputStream(in, lookAheadBufferSize);

        if (!isAvaliable(buff)) {
            // Empty input: skip the analysis and report an unknown format
            this.format = new ImportFormatInformation(typeResolver, executor);
            this.format.setFileFormat("unknown");
            return buff;
        }

        final Runnable inputForwarder = () -> {
            try {
                try {
                    try {
                        LOG.info("determineConfig based on first {}", fileSizeFormatter.formatSize(lookAheadBufferSize));
                        // The analysis below reads at most lookAheadBufferSize bytes, matching
                        // this mark limit, so reset can return to the first byte.
                        buff.mark(lookAheadBufferSize);
                        try {
                            analyzeInputfully(ByteStreams.limit(buff, lookAheadBufferSize), typeResolver, additionalProperties, format, executor);
                        } finally {
                            buff.reset();
                        }
                    } catch (Exception e) {
                        error.set(e);
                        // Rethrowing skips the copy; the outer catch then stays silent because the
                        // error is already recorded for the caller.
                        throw ExceptionHandler.asIllegalState(e);
                    } finally {
                        // Releasing in finally wakes the caller after both success and failure, so
                        // it never waits forever.
                        semaphore.release();
                    }
                    // Runs after the caller is released and copies the whole input, from the first
                    // byte because of the reset; it proceeds only as fast as the caller reads the
                    // pipe.
                    long copiedBytes = ByteStreams.copy(buff, out);
                    LOG.debug("{} data have been forwarded to import thread", fileSizeFormatter.formatSize(copiedBytes));
                    out.flush();
                } finally {
                    // Both streams are closed here so the reader sees end of stream; errors while
                    // closing are ignored.
                    try {
                        buff.close();
                    } catch (Exception e) {
                    }
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                // Logs only failures that were not analysis errors already handed to the caller,
                // such as I/O errors during the copy.
                if (error.get() == null) {
                    LOG.warn(e.getMessage());
                }
            }

        };
        ANALYZER_THREADFACTORY.newThread(inputForwarder).start();
        // Blocks until the analysis on the forwarding thread has finished.
        semaphore.acquire();
        Throwable caught = error.get();
        if (caught != null) {
            // Throws the analysis failure on the calling thread; by then the forwarder has closed
            // both streams.
            throw ExceptionHandler.asIllegalState(caught);
        }
        return result;
    }

    /**
     * Returns false at once when available reports no bytes; otherwise it reads one byte and
     * rewinds, so nothing is consumed.
     */
    private static boolean isAvaliable(BufferedInputStream buff) throws IOException {
        if (buff.available() < 1) {
            return false;
        }

        buff.mark(1);
        try {
            return buff.read() != -1;
        } finally {
            buff.reset();
        }
    }


    /**
     * Reads the whole input and collects the property statistics.
     *
     * @return the number of molecules read
     */
    public int analyzeInputfully(InputStream input, TypeResolver typeResolver, Map<String, Object> additionalProperties, String format, final ExecutorService executor) throws MolFormatException, IOException {
        // Delegates with no callback, so molecules are only counted and analyzed.
        return analyzeInputfully(input, typeResolver, additionalProperties, format, null, executor);
    }

    /**
     * Reads the whole input and collects the property statistics; each molecule
     * read is also passed to the callback, if one is given.
     *
     * @return the number of molecules read
     */
    public int analyzeInputfully(InputStream input, TypeResolver typeResolver, Map<String, Object> additionalProperties, String format, MoleculeCallback callback, final ExecutorService executor) throws MolFormatException, IOException {

        int molCounter = 0;

        // This buffer is kept so that isAvaliable can check for remaining data after a parse
        // error.
        BufferedInputStream buff = new BufferedInputStream(input);

        this.format = new ImportFormatInformation(typeResolver, executor);
        MolImporter importer = new MolImporter(buff, format);

        // The format recorded is the one the importer reports, not necessarily the string passed
        // in.
        this.format.setFileFormat(importer.getFormat());
        // Non-null start value so the retry loop runs at least once; a normal end of input sets it
        // to null.
        Molecule aMol = new Molecule();
        while (aMol != null) {
            try {
                // Chosen on each attempt: with additional properties, their values take precedence
                // over the molecule's own for the same key.
                if (additionalProperties == null) {
                    while ((aMol = importer.read()) != null) {
                        this.format.extractAdditionalMappingInfo(new MoleculePropertiesMProp(aMol.properties()));
                        if (callback != null) {
                            callback.onMolecule(aMol);
                        }
                        molCounter++;
                    }
                } else {
                    while ((aMol = importer.read()) != null) {
                        this.format.extractAdditionalMappingInfo(new MoleculePropertiesMPropAndMap(aMol.properties(), additionalProperties));
                        if (callback != null) {
                            callback.onMolecule(aMol);
                        }
                        molCounter++;

                    }
                }
            } catch (Exception e) {
                // If data remains after a read error, reading resumes from the importer's current
                // position, so one bad record does not end the analysis and earlier molecules stay
                // counted.
                if (isAvaliable(buff)) {
                    LOG.warn("determineConfig error: ({})", e.getMessage());
                    continue;
                }
            }
            // Reached when reading ends normally or when an error leaves no data behind.
            break;
        }
        // Runs once after every molecule has fed the statistics.
        this.format.getPropertiesStatistic().validateDisplayTypes();
        LOG.info("determineConfig finished based on {} molecules", molCounter);
        return molCounter;
    }

    public List<Molecule> analyzeAndImport(InputStream in, TypeResolver typeResolver, ExecutorService executor) throws Exception {
        return analyzeAndImport(in, typeResolver, (Map<String, Object>) null, executor);
    }

    public List<Molecule> analyzeAndImport(InputStream in, TypeResolver typeResolver, Map<String, Object> additionalProperties, ExecutorService executor) throws Exception {
        List<Molecule> result = Lists.newArrayList();
        // No format is given to the importer, and each molecule read is added to the result list.
        analyzeInputfully(in, typeResolver, additionalProperties, null, result::add, executor);
        return result;
    }

    /**
     * @return the format
     */
    public ImportFormatInformation getDataFormat() {
        return format;
    }

    public interface MoleculeCallback {
        void onMolecule(Molecule mol);
    }
}
