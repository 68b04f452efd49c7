/*
 * Exercises the import, reading, folder-scanning and name-generation classes directly, without the
 * web layer, against in-memory H2 databases and in-memory streams. One two-thread executor and one
 * TaskManager are created for the whole class and passed to every importer, reader and task that
 * takes them. The four-record test SDF loaded in setUp is the common input, and several tests
 * expect its records in the order methane, ethanol, benzene, phenol. Helpers build a fresh table
 * for each test, run the Importer with a monitor that records failures, and read a column back in
 * cd_id order.
 */
package beldetia.jchem;

import beldetia.jchem.importer.ImportOptions;
import beldetia.jchem.importer.ImportProgressMonitor;
import beldetia.jchem.importer.Importer;
import beldetia.jchem.importer.SimpleImportPropertyHelper;
import beldetia.jchem.importer.format.ImportFormatAnalyzer;
import beldetia.jchem.importer.format.ImportFormatInformation;
import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.importer.util.ImportMoleculeIterator;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.importer.source.ChMoleculeIterator;
import beldetia.jchem.importer.source.ImportSource;
import beldetia.jchem.importer.source.MRecordReaderImportSource;
import beldetia.jchem.importer.source.SimpleChMoleculeIterator;
import beldetia.jchem.importer.util.SQLUniqueNameGenerator;
import beldetia.jchem.importer.util.SimpleUniqueNameGenerator;
import beldetia.jchem.importer.util.UrlFriendlyUniqueNameGenerator;
import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.webservice2.util.FolderScanner;
import beldetia.jchem.webservice2.util.MoleculeList;
import beldetia.jchem.webservice2.util.importapi.GenericImportApi;
import beldetia.jchem.webservice2.util.importutil.DefaultTypeResolver;
import beldetia.jchem.webservice2.util.importutil.ImportMol;
import beldetia.jchem.webservice2.util.importutil.MoleculeIterator;
import beldetia.jchem.webservice2.util.importutil.MoleculeRecord;
import beldetia.jchem.webservice2.util.moleculeproviders.MolImporterMoleculeProvider;
import beldetia.jchem.webservice2.util.moleculeproviders.MolListProvider;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2chapi.importer.CommonImportParameters;
import beldetia.jchem.ws2chapi.importer.ImportTask;
import beldetia.jchem.ws2chapi.importer.UpdatingPercentProgress;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.PropertyMapping;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.PropertyDbType;
import beldetia.util.ConnectionHandler;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The library jobs, through their public classes as a caller uses them.
 */
public class LibraryJobsTest {

    /**
     * Shared by ListImportApi's post-process task, the ImportMol and the FolderScanner under test,
     * so all background tasks go through one manager.
     */
    private static final TaskManager TASK_MANAGER = new TaskManager();
    /**
     * Created in setUp and shut down in tearDown; passed to each constructor that takes an
     * executor.
     */
    private static ExecutorService executor;
    /**
     * UTF-8 text of the /structures.sdf resource, holding the four records whose name and mass
     * properties the tests check.
     */
    private static String sdf;

    @BeforeClass
    public static void setUp() throws Exception {
        executor = Executors.newFixedThreadPool(2);
        // Guava's toByteArray rejects the null stream getResourceAsStream returns for a missing
        // resource, so a missing file fails the whole class here.
        sdf = new String(ByteStreams.toByteArray(LibraryJobsTest.class.getResourceAsStream("/structures.sdf")), StandardCharsets.UTF_8);
    }

    @AfterClass
    public static void tearDown() {
        // shutdown lets queued tasks finish but accepts no new ones; it does not wait for them to
        // end.
        executor.shutdown();
    }

    static InputStream stream(String text) {
        // Encodes explicitly as UTF-8 so the bytes do not depend on the platform's default
        // charset.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Connection structureTable(String name) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, and each
        // test passes its own name, so tables never collide across tests.
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        // With autocommit off, the rollback test can watch a failed batch being undone; the
        // autocommit test switches it back on to compare.
        connection.setAutoCommit(false);
        // NAME and MASS are the targets of the property mapping in runImporter; the AUTO_INCREMENT
        // cd_id records insert order, which column() sorts by.
        connection.createStatement().execute("CREATE TABLE " + name
                + " (cd_id INT AUTO_INCREMENT PRIMARY KEY, cd_structure CLOB, NAME VARCHAR(100), MASS DOUBLE)");
        return connection;
    }

    /** A monitor that also keeps the indexes of the failed records. */
    static class IndexingMonitor extends ImportProgressMonitor {
        /**
         * Filled in call order, so it lists the indexes exactly as the importer reports them.
         */
        final List<Integer> failedIndexes = new ArrayList<>();

        @Override
        public void addException(int index, Exception exception) {
            // The index is recorded before delegating, so it is kept even if the superclass call
            // throws.
            failedIndexes.add(index);
            super.addException(index, exception);
        }
    }

    /** The open file descriptors of this process. */
    static long openFiles() {
        // The cast works only on a Unix JVM that exposes com.sun.management; on other platforms it
        // throws ClassCastException.
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    /**
     * Calls run() directly instead of submitting it, and callers read the table immediately
     * afterwards, so they rely on run() returning only after the import has ended.
     */
    private static IndexingMonitor runImporter(Connection connection, String table, String input, int commitInterval) throws Exception {
        ImportOptions options = new ImportOptions();
        // Sets the number of records committed together; the rollback test passes 2, so ethanol
        // and the broken record fall into one batch.
        options.setCommitInterval(commitInterval);
        Importer importer = new Importer(new MRecordReaderImportSource(stream(input), executor), new ConnectionHandler(connection),
                table, options, executor, new SimpleImportPropertyHelper(ImmutableMap.of("name", "NAME", "mass", "MASS")));
        IndexingMonitor monitor = new IndexingMonitor();
        // Set before run(), so the outcome of every record reaches this monitor.
        importer.setProgressMonitor(monitor);
        importer.run();
        return monitor;
    }

    private static List<String> column(Connection connection, String table, String column) throws Exception {
        List<String> names = new ArrayList<>();
        // Because cd_id is AUTO_INCREMENT, ORDER BY cd_id returns the rows in the order they were
        // inserted.
        try (ResultSet rows = connection.createStatement().executeQuery("SELECT " + column + " FROM " + table + " ORDER BY cd_id")) {
            while (rows.next()) {
                // getString converts any column type, so the same helper reads names, CLOB
                // structures and numbers as text.
                names.add(rows.getString(1));
            }
        }
        return names;
    }

    @Test
    public void importerWritesRowsAndColumns() throws Exception {
        Connection connection = structureTable("imported");
        // Four records with an interval of 3 leave a last partial batch of one, and that batch
        // must also be written for all four names to appear.
        ImportProgressMonitor monitor = runImporter(connection, "imported", sdf, 3);
        assertEquals(Arrays.asList("methane", "ethanol", "benzene", "phenol"), column(connection, "imported", "NAME"));
        assertEquals(4, monitor.getImported().size());
        try (ResultSet row = connection.createStatement().executeQuery("SELECT MASS, cd_structure FROM imported WHERE NAME = 'ethanol'")) {
            row.next();
            // The 1e-9 tolerance leaves no room for rounding: MASS must read back as 46.07.
            assertEquals(46.07, row.getDouble(1), 1e-9);
            // V2000 is the molfile version tag, so the structure column holds molfile text rather
            // than the raw input.
            assertTrue(row.getString(2).contains("V2000"));
        }
    }

    @Test
    public void importerRollsBackFailingBatch() throws Exception {
        Connection connection = structureTable("rollback");
        // Each line is a SMILES followed by a name; C1CC opens ring bond 1 and never closes it, so
        // that record cannot be parsed.
        IndexingMonitor monitor = runImporter(connection, "rollback", "CCO ethanol\nC1CC broken\nCCC propane\n", 2);
        // The batch of ethanol and the broken record is rolled back as a whole.
        assertEquals(Arrays.asList("CCC propane"), column(connection, "rollback", "cd_structure"));
        // getFailed reports 2 but failedIndexes holds only the 0-based index 1: ethanol counts as
        // failed because its batch was undone, while only the broken record raised an exception.
        assertEquals(2, monitor.getFailed());
        assertEquals(Arrays.asList(1), monitor.failedIndexes);
        // Only propane, alone in the second batch, ends up imported.
        assertEquals(1, monitor.getImported().size());
    }

    @Test
    public void importerInAutocommitKeepsGoodRowsOfFailingBatch() throws Exception {
        Connection connection = structureTable("autocommit");
        // Under autocommit every row is durable as soon as it is written, so a later failure
        // cannot take ethanol back.
        connection.setAutoCommit(true);
        ImportProgressMonitor monitor = runImporter(connection, "autocommit", "CCO ethanol\nC1CC broken\nCCC propane\n", 1);
        assertEquals(Arrays.asList("CCO ethanol", "CCC propane"), column(connection, "autocommit", "cd_structure"));
        // Here only the broken record fails: 1 failed and 2 imported, compared with 2 and 1 in the
        // rollback test.
        assertEquals(1, monitor.getFailed());
        assertEquals(2, monitor.getImported().size());
    }

    /** The progress type of the in-test import target. */
    public static class ListProgress extends UpdatingPercentProgress<List<String>> {
        /**
         * Set through updateTarget; importMolRunsThePipeline checks that it equals the returned
         * list, which shows that the progress receives the import target.
         */
        List<String> target;

        @Override
        public void updateTarget(List<String> targetRef) {
            // Keeps the reference rather than a copy, so later additions to the list are visible
            // through it.
            target = targetRef;
        }
    }

    /** The smallest import backend a caller hands in: the target is a list of structure names. */
    static class ListImportApi implements GenericImportApi<List<String>, ListProgress, CommonImportParameters> {
        /**
         * Set by the post-process task; true only when the statistics list mass and type it as
         * DOUBLE.
         */
        boolean postProcessed;
        /**
         * The property names seen by the last createOrGetTable call; the provider case expects
         * exactly name and origId.
         */
        List<String> columns;

        @Override
        public List<String> createOrGetTable(ImportFormatInformation formatInformation, CommonImportParameters parameters, boolean createNew) {
            // Records the analysed property list instead of creating columns, and returns a fresh
            // list as the table whatever createNew says.
            columns = formatInformation.getPropertiesStatistic().getPropertyList();
            return new ArrayList<>();
        }

        @Override
        public PropertiesStatistics doImport(List<String> table, ImportSource importSource, TaskProgress<? extends ListProgress> progress,
                ImportFormatInformation formatInformation, CommonImportParameters parameters) throws Exception {
            // Reads the import source again as molecules, on the shared executor.
            ChMoleculeIterator molecules = new ChMoleculeIterator(importSource, executor);
            while (molecules.hasNext()) {
                // Keeps only the name property; a record without one adds null.
                table.add((String) molecules.next().getAdditionalData().get("name"));
            }
            // These statistics are what the postProcessed check later inspects for the mass type.
            return molecules.getPropertiesStatistics();
        }

        @Override
        public ImportTask<Void, ListProgress> getPostProcessTask(PropertiesStatistics statistics, BackgroundTask<?, ListProgress> waitFor,
                TaskProgress<? extends ListProgress> progress, CommonImportParameters importParameters) {
            // Runs the check as a background task on the shared TaskManager, reporting through the
            // given progress.
            return next -> TASK_MANAGER.submit((input, p) -> {
                postProcessed = statistics.getPropertyList().contains("mass")
                        && statistics.getPropertyType("mass").getDbType() == PropertyDbType.DOUBLE;
                // Marks the progress finished, then answers a success that carries no value.
                p.finish(null);
                return beldetia.jchem.monitor.api.TaskResult.success(null, p);
            }, null, progress);
        }

        @Override
        public double getPostProcessPercent() {
            return 10;
        }
    }

    /**
     * Builds parameters with an empty, mutable mapping list, no monitor id, no forced input
     * format, a look-ahead buffer of 4096 and the given fragment flag.
     */
    static CommonImportParameters parameters(boolean fragment) {
        return new CommonImportParameters() {
            private final List<PropertyMapping> mappings = new ArrayList<>();

            @Override public String getMonitorId() { return null; }
            @Override public List<PropertyMapping> getPropertyMappings() { return mappings; }
            @Override public int getLookAheadBufferSize() { return 4096; }
            @Override public String getProvidedInputFormat() { return null; }
            @Override public boolean fragmentStructures() { return fragment; }
        };
    }

    @Test
    public void importMolRunsThePipeline() throws Exception {
        ListImportApi api = new ListImportApi();
        ImportMol<List<String>, ListProgress, CommonImportParameters> importMol = new ImportMol<>(TASK_MANAGER, api);
        TaskProgress<ListProgress> progress = TASK_MANAGER.createNewProgress(ListProgress.class);
        // Answers the list createOrGetTable created, filled by doImport, as the assertion on the
        // names shows.
        List<String> table = importMol.importDataFully(stream(sdf), null, parameters(false), progress, true);
        assertEquals(Arrays.asList("methane", "ethanol", "benzene", "phenol"), table);
        assertEquals(table, progress.getData().target);
        // Shows that the post-process task ran and saw mass typed as DOUBLE.
        assertTrue(api.postProcessed);

        // With fragmentation on, the single record CC.O is split into two molecules, so two
        // entries reach the list.
        List<String> fragments = importMol.importDataFully(stream("CC.O water and ethane\n"), null, parameters(true), progress, true);
        assertEquals(2, fragments.size());

        // From a molecule provider, the columns come from its headers, the original id among them.
        ChMolecule molecule = new ChMolecule("CCO", null);
        molecule.getAdditionalData().put("name", "ethanol");
        List<String> provided = importMol.importDataFully(new MolListProvider(molecule), parameters(false), progress, true);
        assertEquals(Arrays.asList("ethanol"), provided);
        // origId is expected among the columns although this test never sets it.
        assertEquals(Arrays.asList("name", "origId"), api.columns);
    }

    @Test
    public void importIteratorStopsItsProducerOnClose() throws Exception {
        // Counted down when the producer's loop exits, which shows that closing stopped it.
        CountDownLatch stopped = new CountDownLatch(1);
        ImportMoleculeProvider endless = new ImportMoleculeProvider() {
            @Override
            public PropertiesStatistics writeMolecules(MoleculeOutputStream out, ImportCallback callback) throws Exception {
                try {
                    // Writes without end; only an exception from out.write can leave the loop.
                    while (true) {
                        out.write(new ChMolecule("C", null), null);
                    }
                } finally {
                    // Placed in finally so the latch is released however the loop ends.
                    stopped.countDown();
                }
            }

            @Override
            public Map<String, HeaderInfo> getColumnHeaders() {
                return Collections.emptyMap();
            }
        };
        ImportMoleculeIterator molecules = new ImportMoleculeIterator(endless, null);
        // Takes one molecule first, so the producer is running before close is called.
        molecules.next();
        molecules.close();
        // The wait is bounded, so the test fails after 5 seconds instead of hanging if close does
        // not stop the producer.
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void folderScannerFindsFilesAndArchives() throws Exception {
        // A fresh temporary folder, so no files from earlier runs are scanned.
        File folder = Files.createTempDirectory("scan").toFile();
        Files.write(new File(folder, "plain.smi").toPath(), "CCO\nCCC\n".getBytes(StandardCharsets.UTF_8));
        // The zip holds the four-record SDF; with plain.smi (2), the zip (4), the gzip (1) and the
        // tar (1), the first scan expects 8 molecules.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "packed.zip")))) {
            zip.putNextEntry(new ZipEntry("inner.sdf"));
            zip.write(sdf.getBytes(StandardCharsets.UTF_8));
        }
        try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(folder, "single.smi.gz")))) {
            gz.write("c1ccccc1\n".getBytes(StandardCharsets.UTF_8));
        }
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(new File(folder, "packed.tar")))) {
            byte[] smiles = "CCCl\n".getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry entry = new TarArchiveEntry("inner.smi");
            // A tar entry needs its size set before its data is written.
            entry.setSize(smiles.length);
            tar.putArchiveEntry(entry);
            tar.write(smiles);
            tar.closeArchiveEntry();
        }
        // Three bytes that form no structure file; the total of 8 shows that the scanner
        // contributes nothing for it.
        Files.write(new File(folder, "picture.png").toPath(), new byte[] {1, 2, 3});

        FolderScanner scanner = new FolderScanner(TASK_MANAGER);
        List<ChMolecule> found = scanner.scanFolder(folder);
        assertEquals(8, found.size());
        assertTrue(found.stream().anyMatch(m -> String.valueOf(m.getAdditionalData().get(FolderScanner.SOURCE_FIELD_NAME)).contains("inner.sdf")));
        // A molecule from an archive names its source as archive:entry, for example
        // packed.tar:inner.smi.
        assertTrue(found.stream().anyMatch(m -> String.valueOf(m.getAdditionalData().get(FolderScanner.SOURCE_FIELD_NAME)).equals("packed.tar:inner.smi")));
        // Each scan opens the archives again and closes them.
        long open = openFiles();
        // A second scan of the unchanged folder is expected to find nothing new, and the
        // open-descriptor count must not grow.
        assertEquals(0, scanner.scanFolder(folder).size());
        assertTrue(openFiles() <= open);

        File changed = new File(folder, "plain.smi");
        Files.write(changed.toPath(), "CCN\n".getBytes(StandardCharsets.UTF_8));
        // Moving lastModified 5 seconds ahead marks the rewrite as a change even if both writes
        // fell within one timestamp tick; the next scan then yields only CCN.
        changed.setLastModified(changed.lastModified() + 5000);
        assertEquals(1, scanner.scanFolder(folder).size());
        try {
            // Passing a file instead of a folder must raise IllegalArgumentException.
            scanner.scanFolder(changed);
            fail("a file is not a folder");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void readsStructureFiles() throws Exception {
        // Index 3 is the fourth record, phenol.
        MoleculeList list = new MoleculeList(stream(sdf), executor);
        assertEquals(4, list.size());
        assertEquals("phenol", list.get(3).properties().getObject("name"));

        List<String> names = new ArrayList<>();
        // Yields the same four records in file order, each with its properties as an attribute
        // map.
        MoleculeIterator records = new MoleculeIterator(stream(sdf), executor);
        while (records.hasNext()) {
            MoleculeRecord record = records.next();
            names.add(String.valueOf(record.getMoleculeAttributes().get("name")));
        }
        assertEquals(Arrays.asList("methane", "ethanol", "benzene", "phenol"), names);

        // With errors ignored, reading stops quietly at the first bad record.
        try (SimpleChMoleculeIterator smiles = new SimpleChMoleculeIterator(stream("CCO\nnot a smiles\nCCC\n"), "smiles",
                StandardCharsets.UTF_8, true)) {
            // The last constructor argument turns on error ignoring; C2H6O is ethanol's formula,
            // so the first line was parsed, and CCC after the bad line is never reached.
            assertEquals("C2H6O", smiles.next().getMolecule().getFormula());
            assertTrue(!smiles.hasNext());
        }
    }

    @Test
    public void analyzesFormatAndHandsOnTheStream() throws Exception {
        ImportFormatAnalyzer analyzer = new ImportFormatAnalyzer();
        // The returned stream must still yield every byte, so the bytes read for analysis are not
        // lost to the caller.
        InputStream analyzed = analyzer.analyzeInput(stream(sdf), new DefaultTypeResolver(null), null, executor);
        assertEquals(sdf, new String(ByteStreams.toByteArray(analyzed), StandardCharsets.UTF_8));
        // Read after analyzeInput, which fills it in.
        ImportFormatInformation format = analyzer.getDataFormat();
        assertEquals("sdf", format.getFileFormat());
        // Properties are typed from their values: mass as DOUBLE and name as STRING.
        assertEquals(PropertyDbType.DOUBLE, format.getPropertiesStatistic().getPropertyType("mass").getDbType());
        assertEquals(PropertyDbType.STRING, format.getPropertiesStatistic().getPropertyType("name").getDbType());

        // Detects the SMILES lines and returns the parsed molecules, two here.
        List<?> molecules = new ImportFormatAnalyzer().analyzeAndImport(stream("CCO\nCCC\n"), null, executor);
        assertEquals(2, molecules.size());

        // A provider over a file analyses it fully first; only the stream it imports from stays open.
        File file = File.createTempFile("analyzed", ".sdf");
        // Written to a real file so the provider opens its own streams, which the descriptor count
        // below can observe.
        Files.write(file.toPath(), sdf.getBytes(StandardCharsets.UTF_8));
        // A first provider loads the classes, so the count below sees only the second one's streams.
        new MolImporterMoleculeProvider(com.google.common.io.Files.asByteSource(file), false);
        long open = openFiles();
        MolImporterMoleculeProvider provider = new MolImporterMoleculeProvider(com.google.common.io.Files.asByteSource(file), false);
        // At most one extra descriptor is allowed: the stream the provider imports from.
        assertTrue(openFiles() <= open + 1);
        assertTrue(provider.getColumnHeaders().containsKey("mass"));
    }

    @Test
    public void generatesUniqueNames() throws Exception {
        // Names are upper-cased, given the C_ prefix, and other characters become _; mass and Mass
        // both give C_MASS, so the second one becomes C_MASS2.
        Map<String, String> sql = new SQLUniqueNameGenerator().createUniqueMapping(Arrays.asList("mass", "Mass", "12 ab"));
        assertEquals("C_MASS", sql.get("mass"));
        assertEquals("C_MASS2", sql.get("Mass"));
        assertEquals("C_12_AB", sql.get("12 ab"));

        // The second list holds names already taken; "my table" becomes my-table, which is taken,
        // so -2 is appended.
        Map<String, String> url = new UrlFriendlyUniqueNameGenerator().createUniqueMapping(Arrays.asList("my table"), Arrays.asList("my-table"));
        assertEquals("my-table-2", url.get("my table"));

        // Name is already taken and is requested twice; the test expects the key Name to end up
        // mapped to Name (3).
        Map<String, String> simple = new SimpleUniqueNameGenerator().createUniqueMapping(Arrays.asList("Name", "Name"), Arrays.asList("Name"));
        assertEquals("Name (3)", simple.get("Name"));
    }
}
