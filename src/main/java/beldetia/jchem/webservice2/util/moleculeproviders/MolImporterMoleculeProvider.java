/*
 * Streams molecules from an input source into a MoleculeOutputStream and reports progress as the
 * bytes read so far against a known content length. The input is wrapped in a
 * ForwardingInputStream so that getPercentProgress can count the bytes that ChMoleculeIterator
 * consumes while it parses in writeMolecules. Column headers come from a PropertiesStatistics that
 * the constructor builds. For stream input it starts empty, optionally ordered by a property
 * mapping; for ByteSource input a full format analysis pass fills it before the streaming pass.
 * writeMolecules returns the statistics the iterator collects, which are separate from the stats
 * field used by getColumnHeaders.
 */
package beldetia.jchem.webservice2.util.moleculeproviders;

import beldetia.jchem.importer.format.ImportFormatAnalyzer;
import beldetia.jchem.importer.format.ImportFormatInformation;
import beldetia.jchem.importer.source.ChMoleculeIterator;
import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.webservice2.util.importutil.AsyncPropertiesStatistics;
import beldetia.jchem.webservice2.util.importutil.DefaultTypeResolver;
import beldetia.jchem.webservice2.util.importutil.ForwardingInputStream;
import beldetia.jchem.webservice2.util.importutil.PropertyStatistics2HeaderInfo;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.PropertyMapping;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MolImporterMoleculeProvider implements ImportMoleculeProvider {
    private static final Logger LOG = LoggerFactory.getLogger(MolImporterMoleculeProvider.class);
    /**
     * Wraps the caller's stream; its getBytesRead count is what getPercentProgress divides by
     * contentLength.
     */
    private final ForwardingInputStream inputStream;
    /**
     * Total input size in bytes; null means unknown, and then no progress is reported inside the
     * loop.
     */
    private final Long contentLength;
    private final boolean considerFragmentation;
    private final PropertiesStatistics stats;
    /**
     * Passed as-is to ChMoleculeIterator. It stays null for the constructors without an executor,
     * and also for the ByteSource constructors, which give their executor only to the format
     * analyzer.
     */
    private ExecutorService executor = null;

    public MolImporterMoleculeProvider(InputStream inputStream, Long contentLength,
            boolean considerFragmentation, ExecutorService executor) {
        this(inputStream, contentLength, considerFragmentation, (List<PropertyMapping>) null, executor);
    }

    public MolImporterMoleculeProvider(InputStream inputStream, Long contentLength, boolean considerFragmentation,
            List<PropertyMapping> propertyMapping, ExecutorService executor) {
        this.inputStream = new ForwardingInputStream(inputStream);
        this.contentLength = contentLength;
        // Statistics backed by the given executor, unlike the plain PropertiesStatistics built by
        // the executor-less constructors.
        stats = new AsyncPropertiesStatistics(executor);
        setPropertyOrder(propertyMapping);
        this.considerFragmentation = considerFragmentation;
        this.executor = executor;
    }

    public MolImporterMoleculeProvider(InputStream inputStream, Long contentLength, boolean considerFragmentation) {
        this(inputStream, contentLength, considerFragmentation, (List<PropertyMapping>) null);
    }

    public MolImporterMoleculeProvider(InputStream inputStream, Long contentLength, boolean considerFragmentation,
            List<PropertyMapping> propertyMapping) {
        this.inputStream = new ForwardingInputStream(inputStream);
        this.contentLength = contentLength;
        stats = new PropertiesStatistics();
        setPropertyOrder(propertyMapping);
        this.considerFragmentation = considerFragmentation;
    }

    /**
     * With a mapping, header order follows the mapping's property names, exposed as a lazy
     * Lists.transform view; a null mapping leaves the default order.
     */
    private void setPropertyOrder(List<PropertyMapping> propertyMapping) {
        if (propertyMapping != null) {
            stats.setOrderOfProperties(
                    Lists.transform(propertyMapping,
                            new Function<PropertyMapping, String>() {

                                @Override
                                public String apply(PropertyMapping input) {
                                    return input.getPropertyName();
                                }
                            }
                    )
            );
        }
    }

    public MolImporterMoleculeProvider(ByteSource byteSource, boolean considerFragmentation) throws IOException {
        this(byteSource, considerFragmentation, null);
    }

    /**
     * Reads the source twice: the first pass analyzes it fully and yields the header statistics,
     * and a fresh stream is then opened for writeMolecules; contentLength comes from
     * byteSource.size().
     */
    public MolImporterMoleculeProvider(ByteSource byteSource, boolean considerFragmentation, ExecutorService executor) throws IOException {
        this.contentLength = byteSource.size();
        ImportFormatAnalyzer analyzer = new ImportFormatAnalyzer();
        try (InputStream analyzed = byteSource.openStream()) {
            analyzer.analyzeInputfully(analyzed, new DefaultTypeResolver(), null, null, executor);
        }
        // Opened after the analysis, so a failed analysis leaves no stream open.
        this.inputStream = new ForwardingInputStream(byteSource.openStream());
        ImportFormatInformation dataFormat = analyzer.getDataFormat();
        stats = dataFormat.getPropertiesStatistic();
        this.considerFragmentation = considerFragmentation;
    }

    private Double getPercentProgress() {
        if (contentLength != null) {
            // For example, 2,500 bytes read of 10,000 gives 25.0. The division is in double, so a
            // content length of 0 yields Infinity or NaN rather than an exception.
            return 100.0 * inputStream.getBytesRead() / contentLength;
        }
        return null;
    }

    @Override
    public PropertiesStatistics writeMolecules(MoleculeOutputStream out, ImportCallback callback)
            throws Exception {
        ChMoleculeIterator iterator = new ChMoleculeIterator(inputStream, considerFragmentation, executor);
        int count = 0;
        // A null callback means no cancellation check; otherwise the loop stops as soon as
        // isCancelled returns true.
        while (iterator.hasNext() && (callback == null || !callback.isCancelled())) {
            out.write(iterator.next(), null);
            // Flushing after every molecule pushes each one through out before the next one is
            // parsed.
            out.flush();
            count++;
            if (callback != null) {
                Double value = getPercentProgress();
                if (value != null) { // null when the content length is unknown
                    callback.setProgress(value);
                }
            }
        }
        // Reported even when the loop ended through cancellation or the length was unknown.
        if (callback != null) {
            callback.setProgress(100.0);
        }
        LOG.info("{} molecules was written successfully to stream", count);
        return iterator.getPropertiesStatistics();
    }

    @Override
    public Map<String, HeaderInfo> getColumnHeaders() {
        // Built from the constructor's stats, which writeMolecules never updates.
        return PropertyStatistics2HeaderInfo.getHeaders(stats);
    }
}
