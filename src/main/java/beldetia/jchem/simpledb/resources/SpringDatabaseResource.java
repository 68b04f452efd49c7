/*
 * Serves the /simpledata JSON API and routes each database config name to its own sub-resource.
 * All of them share one MultiDbProvider built from every injected DatabaseProvider. database(...)
 * creates a DatabaseResourceImpl for a config name, and that object looks up its DatabaseHandler
 * again on each call rather than keeping it. Table paths hand off to
 * TableHandlerSimpleTableResource, while detail and headers paths get an anonymous detail service
 * that finds rows by the "cd_id" field. Table copies and input-stream imports both end in the
 * database's importData; stream imports are submitted to the shared TaskManager and the caller
 * blocks until they finish.
 */
package beldetia.jchem.simpledb.resources;

import beldetia.jchem.importer.resource.AbstractImportService;
import beldetia.jchem.importer.util.ImportAdapter;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.simpledb.MultiDbProvider;
import beldetia.jchem.simpledb.conditions.simple.SimpleCondition;
import beldetia.jchem.simpledb.conditions.simple.SimpleField;
import beldetia.jchem.simpledb.v2.DatabaseHandler;
import beldetia.jchem.simpledb.v2.DatabaseProvider;
import beldetia.jchem.simpledb.v2.ImportCapable;
import beldetia.jchem.simpledb.v2.TableHandler;
import beldetia.jchem.simpledb.v2.TableHandlerImportProvider;
import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.content.structure.StructureLinkGeneratorProvider;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.FieldMapper;
import beldetia.jchem.ws2base.restservices.AbstractDetailService;
import beldetia.jchem.ws2base.restservices.AbstractMoleculeProvider;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.dto.PagingRequest;
import beldetia.jchem.ws2common.dto.TableCopyRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.resources.SimpleTableResource;
import beldetia.jchem.ws2common.services.DetailService;
import beldetia.jchem.ws2common.services.SimpleDatabaseResource;

import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * RESTful resources for simple database operations
 */
@Lazy
@Service
@Path("/simpledata")
@Produces("application/json")
public class SpringDatabaseResource {

    private static final Logger LOG = LoggerFactory.getLogger(SpringDatabaseResource.class);

    @Autowired
    private TaskManager taskManager;

    @Autowired
    private beldetia.jchem.ws2base.mapping.FieldMapper fieldMapper;

    @Autowired
    private GlobalCache globalCache;

    @Autowired
    private StructureLinkGeneratorProvider structureLinkGeneratorProvider;

    /**
     * Combined view over all DatabaseProvider beans; final and shared by every sub-resource this
     * bean creates.
     */
    private final MultiDbProvider dbProvider;

    /**
     * Spring injects every DatabaseProvider bean as the list, so one resource covers all
     * configured databases.
     */
    @Autowired
    public SpringDatabaseResource(List<DatabaseProvider> dbProviders) {
        this.dbProvider = new MultiDbProvider(dbProviders);
        LOG.info("Initializing SpringDatabaseResource with: {}", dbProvider.getName());
    }

    @GET
    @Path("/")
    public String info() {
        // Answers GET /simpledata/ with the combined provider's name.
        return dbProvider.getName();
    }

    /**
     * Non-static inner class so it can use the outer bean's autowired collaborators and
     * dbProvider; a new instance is created for each request routed through database(...).
     */
    public class DatabaseResourceImpl extends AbstractImportService implements SimpleDatabaseResource<String> {

        private final String dbConfigName;

        private static final String TABLE_PATH = "/table/{tableName}";

        DatabaseResourceImpl(String dbConfigName) {
            this.dbConfigName = dbConfigName;
        }

        /**
         * Resolved through dbProvider on every call, so each method works on whatever handler is
         * registered for this config name at that moment.
         */
        private DatabaseHandler getDatabase() {
            return dbProvider.getDatabase(dbConfigName);
        }

        @Override
        public String getDatabaseInfo() throws Exception {
            return getDatabase().getDatabaseName();
        }

        public Collection<TableInfo> getTables(String include, Set<String> matchingTags, Set<String> descriptionFilter) throws Exception {
            return getDatabase().listTables().values();
        }

        @Path(TABLE_PATH)
        public SimpleTableResource table(@PathParam("tableName") String tableName) {
            // The config name is passed through dbProvider.getDbConfigName before it reaches the
            // table delegate, which then resolves its database from that value on each call.
            return new TableHandlerSimpleTableResource(dbProvider.getDbConfigName(dbConfigName), tableName, dbProvider, taskManager,
                    fieldMapper, globalCache);
        }

        /**
         * The greedy ".*" with a lookahead takes everything up to a trailing "/detail" or
         * "/headers" without consuming it, so "/table/a/b/detail" gives tableName "a/b" and leaves
         * "/detail" for the DetailService.
         */
        @Path("/table/{tableName: .*(?=/(detail|headers))}")
        public DetailService detail(@PathParam("tableName") String tableName) {
            // Looked up once, when the sub-resource is created; the anonymous classes below all
            // use this same handler.
            TableHandler table = getDatabase().getTable(tableName);

            return new AbstractDetailService() {

                protected AbstractMoleculeProvider getMolProvider() {
                    return new AbstractMoleculeProvider() {
                        public ChMolecule getMoleculeByRowId(Comparable<?> rowId) throws Exception {
                            // A row is found by querying the "cd_id" field with a page of one;
                            // when nothing matches, the result is null.
                            SimpleCondition filter = SimpleField.byName("cd_id", Comparable.class).equal(rowId);
                            List<ChMolecule> page = table.query(new PagingRequest(0, 1), filter).getPage();
                            return page.size() > 0 ? page.get(0) : null;
                        }

                        public GlobalCache getGlobalCache() {
                            return globalCache;
                        }

                        public StructureLinkGeneratorProvider getContentLinkGeneratorFactory() {
                            return structureLinkGeneratorProvider;
                        }
                    };
                }

                protected FieldMapper getFieldMapper() {
                    return fieldMapper;
                }

                // The table's own header infos are supplied as extra headers to the detail
                // service.
                protected Map<String, HeaderInfo> getAdditionalHeaders() throws Exception {
                    return table.listHeaderInfos();
                }
            };
        }

        /**
         * The target is always this resource's database, and the source may be in any config; the
         * checks throw IllegalArgumentException when a target config is given or either table name
         * is missing.
         */
        public TableInfo copy(TableCopyRequest copyRequest) throws Exception {
            Preconditions.checkArgument(copyRequest.getTargetDbConfigName() == null, "Cannot define targetDbConfigName for this service!");
            Preconditions.checkArgument(copyRequest.getTargetTableName() != null, "TargetTableName must be defined!");
            Preconditions.checkArgument(copyRequest.getSourceTableName() != null, "SourceTableName must be defined!");

            ImportParameters params = new ImportParameters();

            // The database handler itself is the import target; the new table's name travels in
            // params, not in a table handler.
            ImportCapable target = getDatabase();
            TableHandler source = dbProvider.getDatabase(copyRequest.getSourceDbConfigName()).getTable(copyRequest.getSourceTableName());
            params.setMonitorId(copyRequest.getMonitorId());
            params.setTableName(copyRequest.getTargetTableName());

            // Streams rows from the source table that match the conditions built from the
            // request's search options and filter, in the order the filter defines.
            ImportMoleculeProvider importProvider = new TableHandlerImportProvider(source,
                    ConditionsConverter.extractConditionsForTable(copyRequest.getSearchOptions(), copyRequest.getFilter(), source),
                    ConditionsConverter.extractOrdering(copyRequest.getFilter()));

            return target.importData(importProvider, params, true).getTable();
        }

        @Override
        protected TaskManager getTaskManager() {
            return taskManager;
        }

        @Override
        protected ImportAdapter getInputstreamImportAdapter() {
            // Adapter that AbstractImportService uses for stream-based imports into this database.
            return new ImportAdapter() {

                @Override
                public ImportResultResponse importMolecules(ImportParameters parameters, InputStream inputStream, Long contentLength, TaskProgress<? extends UpdatingImportProgress> currentProgress, boolean waitForInputStreamReading) throws Exception {
                    // The molecule provider is built from the stream before submission and handed
                    // to the task as its input.
                    ImportMoleculeProvider molProvider = ImportMoleculeProviderFactory.getMoleculeProvider(inputStream, contentLength, parameters, taskManager);

                    // Runs the import as a TaskManager task that continues currentProgress, and
                    // blocks on waitForResult until the import result is available.
                    return taskManager.submit((provider, progress) -> {
                        // The third argument is the negation of waitForInputStreamReading.
                        ImportResultResponse result = getDatabase().importData(provider, parameters, !waitForInputStreamReading);

                        // Copies the result's config name and table into the progress data, so a
                        // monitor polling this task can see where the rows went.
                        progress.getData().setDbConfigName(result.getDbConfigName());
                        progress.getData().setTable(result.getTable());

                        return TaskResult.success(result, progress);
                    }, molProvider, currentProgress, true).waitForResult();
                }

                @Override
                public double getMaxUploadPercent() {
                    return getDatabase().getMaxUploadPercent();
                }
            };
        }
    }

    /**
     * Sub-resource locator: each request under /simpledata/{dbConfigName} gets a fresh
     * DatabaseResourceImpl bound to that name, and the provider name is logged each time.
     */
    @Path("/{dbConfigName}")
    public SimpleDatabaseResource<String> database(@PathParam("dbConfigName") String dbConfigName) {
        LOG.info("provider: {}", dbProvider.getName());
        return new DatabaseResourceImpl(dbConfigName);
    }
}
