/*
 * Serves one table of one database config: searching, importing, exporting, copying, editing and
 * deleting rows, dropping the table and reporting its info. It keeps only the two names and the
 * shared collaborators, and it resolves the DatabaseHandler and TableHandler through
 * MultiDbProvider on every call. Imports go through an embedded AbstractImportService whose stream
 * adapter is this object, so importFile and importJson end up in importMolecules. Export calls go
 * to an AbstractExportCapableResource that reads headers and data from the current table. Searches
 * and imports are submitted to the TaskManager, and the caller blocks on waitForResult.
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
import beldetia.jchem.simpledb.v2.ImportCapable;
import beldetia.jchem.simpledb.v2.TableHandler;
import beldetia.jchem.simpledb.v2.TableHandlerImportProvider;
import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.FieldMapper;
import beldetia.jchem.ws2base.mapping.dto.FieldCalculatorContext;
import beldetia.jchem.ws2base.mapping.dto.FieldMapperContext;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.DataOperation;
import beldetia.jchem.ws2common.dto.DataOperationResult;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.ImportData;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.dto.JsonResult;
import beldetia.jchem.ws2common.dto.MolExportRequest;
import beldetia.jchem.ws2common.dto.MolRequest;
import beldetia.jchem.ws2common.dto.PagedListResponse;
import beldetia.jchem.ws2common.dto.PagingRequest;
import beldetia.jchem.ws2common.dto.TableCopyRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableOperation;
import beldetia.jchem.ws2common.mapping.dto.FieldMapperResult;
import beldetia.jchem.ws2common.resources.ExportCapableResource;
import beldetia.jchem.ws2common.resources.SimpleTableResource;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delegate class for service resources that have a specified table.
 */
public final class TableHandlerSimpleTableResource implements SimpleTableResource, ImportAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(TableHandlerSimpleTableResource.class);

    private final String dbConfigName;
    private final String tableName;
    private final MultiDbProvider multiDbHandler;
    private final TaskManager taskManager;
    private final FieldMapper fieldMapper;
    private final GlobalCache globalCache;

    /**
     * Its input-stream adapter is this resource itself, so uploads it parses are routed back into
     * importMolecules below.
     */
    private final AbstractImportService importService = new AbstractImportService() {

        @Override
        protected TaskManager getTaskManager() {
            return taskManager;
        }

        @Override
        protected ImportAdapter getInputstreamImportAdapter() {
            return TableHandlerSimpleTableResource.this;
        }
    };

    /**
     * Supplies the generic export logic with this table's name, headers and data; checked
     * exceptions from the table are rethrown as the unchecked exception
     * ExceptionHandler.asIllegalState builds.
     */
    private ExportCapableResource exportServiceDelegate = new AbstractExportCapableResource() {
        @Override
        protected String getTableName() {
            return tableName;
        }

        @Override
        protected GlobalCache getGlobalCache() {
            return globalCache;
        }

        @Override
        protected FieldMapper getFieldMapper() {
            return fieldMapper;
        }

        @Override
        protected Map<String, HeaderInfo> getColumnHeaders() {
            try {
                return getTable().listHeaderInfos();
            } catch (Exception e) {
                throw ExceptionHandler.asIllegalState(e);
            }
        }

        @Override
        protected CloseableIterator<List<ChMolecule>> exportData(MolExportRequest request, int pageSize) {
            try {
                // Rows are read back from the table in pages of pageSize.
                return getTable().exportData(pageSize, null);
            } catch (Exception e) {
                throw ExceptionHandler.asIllegalState(e);
            }
        }
    };

    public TableHandlerSimpleTableResource(String dbConfigName, String tableName, MultiDbProvider multiDbHandler, TaskManager taskManager, FieldMapper fieldMapper, GlobalCache globalCache) {
        this.dbConfigName = dbConfigName;
        this.tableName = tableName;
        this.multiDbHandler = multiDbHandler;
        this.taskManager = taskManager;
        this.fieldMapper = fieldMapper;
        this.globalCache = globalCache;
    }

    /**
     * Nothing is cached, so every operation looks up the handler again by config name.
     */
    private DatabaseHandler getDbHandler() {
        return multiDbHandler.getDatabase(dbConfigName);
    }

    private TableHandler getTable() {
        return getDbHandler().getTable(tableName);
    }

    public ImportResultResponse importFile(HttpServletRequest request) throws Exception {
        return importService.importFile(request);
    }

    public ImportResultResponse importJson(ImportData data) throws Exception {
        return importService.importJson(data);
    }

    @Override
    public ImportResultResponse importMolecules(ImportParameters importParameters, InputStream inputStream, Long contentLength, TaskProgress<? extends UpdatingImportProgress> currentProgress, boolean waitForInputStreamReading) throws Exception {
        // Overwrites any table name the caller supplied with this resource's table, and does so
        // before the provider factory sees the parameters.
        importParameters.setTableName(tableName);
        ImportMoleculeProvider molProvider = ImportMoleculeProviderFactory.getMoleculeProvider(inputStream, contentLength, importParameters, taskManager);

        return taskManager.submit((provider, progress) -> {
            // Because the table name was copied in just before submission, this fails the task
            // only when the resource itself was built with a null table name.
            if (importParameters.getTableName() == null) {
                throw new IllegalStateException("Table name missing!");
            }

            // Imports into the table handler itself rather than the database, so rows are added to
            // this existing table.
            ImportCapable target = getDbHandler().getTable(importParameters.getTableName());
            // The third argument is the negation of waitForInputStreamReading.
            ImportResultResponse result = target.importData(provider, importParameters, !waitForInputStreamReading);

            // Records the result's config name and table in the progress data for monitors of this
            // task.
            progress.getData().setDbConfigName(result.getDbConfigName());
            progress.getData().setTable(result.getTable());

            return TaskResult.success(result, progress);
        }, molProvider, currentProgress, importParameters.getMonitorId(), true).waitForResult();
    }

    @Override
    public double getMaxUploadPercent() {
        return getTable().getMaxUploadPercent();
    }

    /**
     * The table is dropped through the database handler, and null is returned in place of a
     * TableInfo.
     */
    public TableInfo drop() throws Exception {
        getDbHandler().drop(tableName);
        return null;
    }

    public DataOperationResult doDataOperation(DataOperation operation) throws Exception {
        // DataOperationProcessor decides which executor callback each part of the operation needs;
        // the callbacks below only map those calls onto table methods.
        return DataOperationProcessor.process(operation, new DataOperationProcessor.DataOperationExecutor() {
            @Override
            public Integer setMolecule(Integer rowId, String structure, Map<String, Object> additionalData) throws Exception {
                // The Integer returned by insertOrUpdateRow is passed back to the processor
                // unchanged.
                return getTable().insertOrUpdateRow(rowId, structure, additionalData);
            }

            @Override
            public void deleteMolecules(DbFilter filter) throws Exception {
                // The table is looked up twice here: once to build the conditions and once to
                // delete the rows. Null search options mean the filter alone decides which rows
                // are removed; a filter without conditions (CLEAR) matches every row, as in search.
                SimpleCondition conditions = ConditionsConverter.extractConditionsForTable(null, filter, getTable());
                getTable().deleteRows(conditions != null ? conditions : SimpleField.byName("cd_id", Integer.class).isNotNull());
            }

            @Override
            public void deleteMolecule(Integer rowId) throws Exception {
                getTable().deleteRow(rowId);
            }
        });
    }

    public Integer rowCount() throws Exception {
        return getTable().rowCount();
    }

    /**
     * Edits the request's display settings in place. Non-similarity searches, or searches that are
     * not real searches, have "similarity" and "dissimilarity" excluded. A similarity search with
     * a non-empty include list gets "similarity" added to that list. "clusterId" and
     * "representant" are always excluded, and are also force-included when clustering options are
     * present. For example, a non-similarity search with clustering options ends with four
     * excluded names and those two force-included.
     */
    public static void preprocessSearchRequest(MolRequest request) {

        // remove similarity and dissimilarity values if search is not similarity search
        if (!request.getSearchOptions().isSimilaritySearch() || !request.getSearchOptions().isRealSearch()) {
            LOG.info("not similarity search, disable similarity values");
            request.getDisplay().getExclude().add("similarity");
            request.getDisplay().getExclude().add("dissimilarity");
        } else {
            // similarity search with a restricted include list: make sure the similarity value is included
            if (request.getDisplay().getInclude() != null && !request.getDisplay().getInclude().isEmpty()) {
                request.getDisplay().getInclude().add("similarity");
            }
        }

        // ensure cluster is not in display
        request.getDisplay().getExclude().add("clusterId");
        request.getDisplay().getExclude().add("representant");

        if (request.getClusteringOptions() != null) {
            // cluster requested, ensure cluster and representant field is present
            request.getDisplay().getForceInclude().add("clusterId");
            request.getDisplay().getForceInclude().add("representant");
        }
    }

    /**
     * Preprocessing has to happen before submission, because the task reads the display settings
     * from the same request object.
     */
    public JsonResult search(MolRequest request, UriInfo uriInfo) throws Exception {
        preprocessSearchRequest(request);

        // ensure pagination
        if (request.getPaging() == null) {
            request.setPaging(new PagingRequest());
        }

        // A fresh SearchProgress is created and passed as the task's starting progress, together
        // with the request's monitor id.
        TaskProgress<SearchProgress> startingProgress = taskManager.createNewProgress(SearchProgress.class);

        return taskManager.submit((molRequest, progress) -> {
            // The table is looked up again for the query, for building the conditions and later
            // for the headers; the conditions come from the search options plus the filter, and
            // the ordering comes from the filter.
            PagedListResponse<ChMolecule> page = getTable().query(molRequest.getPaging(), ConditionsConverter.extractConditionsForTable(molRequest.getSearchOptions(), molRequest.getFilter(), getTable()), ConditionsConverter.extractOrdering(molRequest.getFilter()));

            JsonResult result = new JsonResult();
            // Paging metadata is copied from the query page, so the total and the hasMore flag
            // describe the query and not the mapped fields.
            result.setTotal(page.getTotal());
            result.setHasMore(page.isHasMore());
            result.setCurrentSize(page.getCurrentSize());
            result.setCurrentOffset(page.getCurrentOffset());

            // calculate and output fields
            FieldCalculatorContext finalCalculators = fieldMapper.getCalculators(molRequest.getDisplay(), new FieldMapperContext(uriInfo.getBaseUri(), getTable().listHeaderInfos()));
            FieldMapperResult fieldMapperresult = fieldMapper.calculateFields(page.getPage(), finalCalculators, true);

            result.setData(fieldMapperresult.getData());
            result.setHeaders(fieldMapperresult.getHeaders());

            // The progress is finished before the success result is returned, so monitors see
            // completion when the caller's waitForResult returns.
            progress.finish(null);

            return TaskResult.success(result, progress);
        }, request, startingProgress, request.getMonitorId()).waitForResult();
    }

    public List<HeaderInfo> listHeaderInfos(String viewId) throws Exception {
        // Copies the header infos into a new list, in the iteration order of the map the table
        // returns.
        return Lists.newArrayList(getTable().listHeaderInfos().values());
    }

    public JsonResult simpleSearch(HttpServletRequest httpRequest, UriInfo uriInfo) throws Exception {
        // Builds a MolRequest from the HTTP request and reuses search, so the same preprocessing
        // and paging defaults apply.
        return search(new MolRequest(httpRequest), uriInfo);
    }

    public TableInfo update(TableOperation operation) throws Exception {
        return getTable().update(operation);
    }

    public TableInfo tableInfo() throws Exception {
        // Returns null when the database's table map has no entry for this name.
        return getDbHandler().listTables().get(tableName);
    }

    public Response export(HttpServletRequest httpRequest) throws Exception {
        return exportServiceDelegate.export(httpRequest);
    }

    public Response export(MolExportRequest request) throws Exception {
        return exportServiceDelegate.export(request);
    }

    public String createExportResource(MolExportRequest request, UriInfo uriInfo) throws Exception {
        return exportServiceDelegate.createExportResource(request, uriInfo);
    }

    /**
     * Copies in one of two directions. With no source table name, this table is the source and
     * rows go to the target config. If the target table already exists it receives them directly;
     * otherwise the database imports them with params naming the target table. With a source table
     * name, this table is the target and rows come from the given source config and table. For
     * example, targetDbConfigName "x" with a target table "t" absent from x makes database x the
     * import target with table name "t".
     */
    public TableInfo copy(TableCopyRequest copyRequest) {
        ImportParameters params = new ImportParameters();

        ImportCapable target;
        TableHandler source;

        if (copyRequest.getSourceTableName() == null) {
            DatabaseHandler database = multiDbHandler.getDatabase(copyRequest.getTargetDbConfigName());
            // Checks the table map first, so a missing target table becomes null instead of a
            // getTable lookup.
            TableHandler table = database.listTables().containsKey(copyRequest.getTargetTableName())
                    ? database.getTable(copyRequest.getTargetTableName()) : null;

            if (table == null) {
                target = database;
                params.setTableName(copyRequest.getTargetTableName());
            } else {
                target = table;
            }

            source = getTable();
        } else {
            target = getTable();
            source = multiDbHandler.getDatabase(copyRequest.getSourceDbConfigName()).getTable(copyRequest.getSourceTableName());
        }

        // The monitor id is set in both directions, so progress can be followed either way.
        params.setMonitorId(copyRequest.getMonitorId());

        // Only source rows matching the conditions built from the request's search options and
        // filter are copied, in the filter's ordering.
        ImportMoleculeProvider importProvider = new TableHandlerImportProvider(source, ConditionsConverter.extractConditionsForTable(copyRequest.getSearchOptions(), copyRequest.getFilter(), source), ConditionsConverter.extractOrdering(copyRequest.getFilter()));

        // Returns the TableInfo from the import result, which describes the table the rows went
        // into.
        return target.importData(importProvider, params, true).getTable();
    }
}
