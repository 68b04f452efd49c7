/*
 * Scans a folder tree for structure files, opens tar, tar.gz, zip and jar archives (including
 * archives nested inside them) into in-memory entries, and imports each file or entry on the task
 * manager's executor. Every imported molecule is tagged with the name of the file or entry it came
 * from. modifiedCache remembers the last-modified time seen for each source name across calls on
 * the same instance, so a source whose time has not advanced yields no molecules on a later scan.
 * A source whose import fails contributes nothing, and the remaining results are gathered into one
 * list.
 */
package beldetia.jchem.webservice2.util;

import beldetia.formats.MolImporter;
import beldetia.jchem.importer.source.ImportSource;
import beldetia.jchem.importer.source.ImportSourceRecord;
import beldetia.jchem.importer.source.MRecordReaderImportSource;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.simpledb.conditions.simple.SimpleField;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.util.orderedprocessor.DefaultOrderedProcessorFactory;
import beldetia.jchem.ws2base.util.orderedprocessor.OrderedProcessor;
import beldetia.jchem.ws2base.util.orderedprocessor.OrderedProcessorFactory;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import com.beldetia.connect.common.dto.BatchResult;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderScanner {

    /**
     * Key in each molecule's additional data that holds the name of the file or archive entry the
     * molecule came from.
     */
    public static final String SOURCE_FIELD_NAME = "Source";

    public static final SimpleField<String> SOURCE_FIELD = SimpleField.byName(SOURCE_FIELD_NAME, String.class);

    private static final Logger LOG = LoggerFactory.getLogger(FolderScanner.class);

    /**
     * Maps each source name, such as "a.tar:b.sdf", to the last-modified time recorded for it; it
     * is concurrent because importStructuresIfModified runs on executor threads.
     */
    private Map<String, Long> modifiedCache = new ConcurrentHashMap<>();
    
    private final TaskManager taskManager;

    private final OrderedProcessorFactory processorFactory = new DefaultOrderedProcessorFactory();

    private static String[] DEFAULT_EXCLUDES = {};
    /**
     * "." is a regular expression that matches any character, so every non-empty name passes the
     * include check.
     */
    private static String[] DEFAULT_INCLUDES = { "." } ;

    /**
     * Each entry is a regular expression searched anywhere in the name, so "jpg" excludes
     * "photo.jpg" and also "jpg_list.sdf".
     */
    private String[] excludes = { "png", "gif", "jpg" };
    private String[] includes = DEFAULT_INCLUDES;

    public FolderScanner(TaskManager taskManager) {
        Preconditions.checkNotNull(taskManager);
        this.taskManager = taskManager;
    }

    /**
     * A file or a buffered archive entry; open() returns a new stream on every call, because
     * extract and then the importer each open the same source.
     */
    private interface StructureSource {

        InputStream open() throws IOException;

        String name();

        long size();

        long lastModified();
    }

    /**
     * Only a lower-case ".gz" suffix triggers decompression; plain ".gz" files reach here because
     * extract passes them through unchanged.
     */
    private InputStream extractIs(final StructureSource source) throws IOException {
        InputStream is = source.open();
        // add gzip extraction...
        if ( source.name().endsWith(".gz")) {
            is = new GZIPInputStream(is);
        }
        return is;
    }

    /**
     * put stores the new time before importing, and the old value decides the outcome: with 1000
     * stored and 1000 seen again, 1000 >= 1000 returns an empty list. A time of 1200 imports again
     * and stores 1200. Archive entries report the archive's time, so every entry in an unchanged
     * archive is skipped together.
     */
    private List<ChMolecule> importStructuresIfModified(final StructureSource source) throws Exception {
        long lastModified = source.lastModified();
        Long oldValue = modifiedCache.put(source.name(), lastModified);
        if ((oldValue != null && oldValue >= lastModified)) {
            return Lists.newArrayList();
        }
        return importStructuresWithImportSource(source);
    }

    private List<ChMolecule> importStructureWithMolImporter(final StructureSource source)
            throws Exception {
        Stopwatch timer = Stopwatch.createStarted();
        try (MolImporter importer = new MolImporter(extractIs(source))) {
            List<ChMolecule> mols = Lists.newArrayList();
            for (MoleculeIterator moleculeIterator = importer.getMoleculeIterator(); moleculeIterator.hasNext();) {
                Molecule m = moleculeIterator.next();
                m.clearProperties();
                ChMolecule mol = new ChMolecule(m);
                mol.getAdditionalData().put(SOURCE_FIELD_NAME, source.name());
                mols.add(mol);
            }
            LOG.info("{}: {} ({})", source.name(), mols.size(), timer);
            return mols;
        }
    }

    /**
     * Each record is turned into a ChMolecule by its type and tagged with the source name; the
     * stream is closed when the import source is closed.
     */
    private List<ChMolecule> importStructuresWithImportSource(final StructureSource source)
            throws Exception {
        Stopwatch timer = Stopwatch.createStarted();
        try (ImportSource importSource = new MRecordReaderImportSource(extractIs(source), new Integer(100),
                taskManager.getExecutor())) {
            List<ChMolecule> mols = Lists.newArrayList();
            for (Iterator<ImportSourceRecord> iteration = importSource; iteration.hasNext();) {
                ImportSourceRecord m = iteration.next();
                ChMolecule mol;
                switch (m.getType()) {
                case BINARY:
                    mol = new ChMolecule(m.getByteArray(), null);
                    break;
                case STRING:
                    mol = new ChMolecule(m.getString(), null);
                    break;
                case MOLECULE:
                    mol = new ChMolecule(m.getMolecule());
                    break;
                // An unknown record type ends this source's import with an exception, and
                // scanFolder then drops the whole source.
                default:
                    throw new IllegalStateException("Unhandled record type: " + m.getType());
                }

                mol.getAdditionalData().put(SOURCE_FIELD_NAME, source.name());
                mols.add(mol);
            }
            LOG.info("{}: {} ({})", source.name(), mols.size(), timer);
            return mols;
        }
    }

    private Predicate<CharSequence> getIncludePredicate() {
        // A name passes when it matches at least one include pattern and no exclude pattern; with
        // the defaults, "data.sdf" passes and "logo.png" fails.
        return Predicates.and(containsPatterns(includes), Predicates.not(containsPatterns(excludes)));
    }

    private boolean isIncluded(final String name) {
        return getIncludePredicate().apply(name);
    }

    private static Predicate<CharSequence> containsPatterns(final String... patterns) {
        // Empty or null patterns match nothing, so empty excludes reject no name and empty
        // includes reject every name.
        if (patterns == null || patterns.length == 0) {
            return Predicates.alwaysFalse();
        }
        // Each pattern is compiled as a regular expression and passes when it is found anywhere in
        // the name; Predicates.or joins them.
        return Predicates.or(Iterables.transform(Lists.newArrayList(patterns), pattern -> Predicates.containsPattern(pattern)));
    }

    /**
     * The archive entry that the stream is positioned on, buffered fully in memory because the
     * archive stream only stays on this entry until the next entry is read. The name chains with
     * ":", e.g. "a.tar:b.zip:c.sdf".
     */
    private static StructureSource entrySource(final StructureSource archive, final String entryName,
            InputStream archiveStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The copy stops at the end of the current entry, because a tar or zip stream reports end
        // of data there and not at the end of the archive.
        long bytesCopied = ByteStreams.copy(archiveStream, bos);
        return new StructureSource() {

            @Override
            public long size() {
                return bytesCopied;
            }

            @Override
            public InputStream open() throws IOException {
                // Each call wraps a new copy of the buffered bytes, so callers can read the entry
                // more than once.
                return new ByteArrayInputStream(bos.toByteArray());
            }

            @Override
            public String name() {
                return archive.name() + ":" + entryName;
            }

            @Override
            public long lastModified() {
                return archive.lastModified();
            }

        };
    }

    /**
     * Picks the archive type from the lower-cased name suffix and recurses into each included file
     * entry. The zip check has no dot, so any name ending in "zip" or "jar" is read as a zip.
     * Anything else comes back as a one-element list holding the source itself.
     */
    private Collection<StructureSource> extract(final StructureSource source) throws ZipException,
            IOException {

        List<StructureSource> sources = Lists.newArrayList();

        if (source.name().toLowerCase().endsWith(".tar.gz") || source.name().toLowerCase().endsWith(".tar")) {

            // A name ending in ".tar" is read directly; the other case here is ".tar.gz", which is
            // gunzipped first.
            try (TarArchiveInputStream tarIs = new TarArchiveInputStream(source.name().toLowerCase().endsWith(".tar") ? source.open() : new GZIPInputStream(source.open()))) {
                TarArchiveEntry entry;
                while ((entry = tarIs.getNextTarEntry()) != null) {
                    // Entry names are checked with their path inside the archive, so an exclude
                    // pattern can also match a folder name in that path.
                    if (entry.isDirectory() ||  ! isIncluded(entry.getName())) {
                        continue;
                    }
                    // Recursing lets archives nested inside archives be unpacked.
                    sources.addAll(extract(entrySource(source, entry.getName(), tarIs)));
                }
            }
        } else if (source.name().toLowerCase().endsWith("zip") || source.name().toLowerCase().endsWith("jar")) {
            try (ZipInputStream zis = new ZipInputStream(source.open())) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    if (entry.isDirectory() || ! isIncluded(entry.getName())) {
                        continue;
                    }
                    sources.addAll(extract(entrySource(source, entry.getName(), zis)));
                }
            }

        } else {
            sources.add(source);
        }

        return sources;

    }

    /**
     * Walks the tree depth-first with an explicit stack and returns every included file after
     * archive extraction; if rootDir is not a directory, the result is empty.
     */
    private Collection<StructureSource> scanPath(final File rootDir) throws ZipException,
            IOException {
        List<StructureSource> sources = Lists.newArrayList();
        Stack<File> dirs = new Stack<File>();
        dirs.push(rootDir);
        while (!dirs.isEmpty()) {
            File dir = dirs.pop();
            if (dir.isDirectory()) {
                // listFiles returns null when the directory cannot be read; such a directory is
                // skipped.
                for (final File f : MoreObjects.firstNonNull(dir.listFiles(), new File[0])) {
                    if (f.isDirectory()) {
                        dirs.push(f);
                    } else {
                        // Only the bare file name is filtered, not the folder path.
                        if ( ! isIncluded(f.getName())) {
                            continue;
                        }
                        sources.addAll(extract(new StructureSource() {

                            @Override
                            public long size() {
                                return f.length();
                            }

                            @Override
                            public InputStream open() throws IOException {
                                return new FileInputStream(f);
                            }

                            @Override
                            public String name() {
                                // The bare file name without its folder becomes the Source value
                                // and the key in modifiedCache.
                                return f.getName();
                            }

                            // Calls within one second share a single filesystem query for the
                            // modification time.
                            private Supplier<Long> memoizedLastModification = Suppliers
                                    .memoizeWithExpiration(f::lastModified, 1L, TimeUnit.SECONDS);

                            @Override
                            public long lastModified() {
                                return memoizedLastModification.get();
                            }

                        }));
                    }
                }
            }
        }

        return sources;
    }

    public List<ChMolecule> scanFolder(final File folder) throws ZipException, IOException {
        // Throws IllegalArgumentException when folder is not an existing directory.
        Preconditions.checkArgument(folder.isDirectory(), "%s is not a directory!", folder);

        Collection<StructureSource> sources = scanPath(folder);

        LOG.info("{} files found on path: {}", sources.size(), folder);

        // Each source is imported through importStructuresIfModified; the second lambda argument
        // is ignored.
        OrderedProcessor<List<ChMolecule>, StructureSource, String> orderedProcessor = processorFactory.newProcesor(taskManager.getExecutor(), (s, k) -> importStructuresIfModified(s));

        Iterator<BatchResult<List<ChMolecule>>> responseIterator = orderedProcessor.createBufferedProcessorBatch(sources, null).iterator();

        List<ChMolecule> all = Lists.newArrayList();
        while (responseIterator.hasNext()) {
            // An exception from next or tryGetResult drops that one source, and the loop moves on
            // to the remaining results.
            try {
                BatchResult<List<ChMolecule>> response = responseIterator.next();
                all.addAll(response.tryGetResult());
            } catch (Exception e) {
                // sources that fail to import are skipped
            }
        }
        LOG.info("{} structures found on path: {}", all.size(), folder);

        return all;

    }
}
