package beldetia.jchem.simpledb.resources;

import beldetia.jchem.importer.resource.AbstractImportService;
import beldetia.jchem.importer.util.ImportAdapter;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.simpledb.DefaultTempDbProvider;
import beldetia.jchem.simpledb.MultiDbProvider;
import beldetia.jchem.simpledb.v2.DatabaseProvider;
import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.mapping.FieldMapper;
import beldetia.jchem.ws2common.dto.ImportData;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.resources.ImportCapableResource;
import beldetia.jchem.ws2common.resources.SimpleTableResource;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Implementation of the ImportCapableResource to import Molecules to a temp DB
 * with the given name (the name of the DB comes from the request path)
 *
 */
@Service
@Scope("request")
@Path("/{tempDbName: tempDb\\d*}")
public class SimpleTempDbResource extends AbstractSimpleDbImportAdapter implements ImportCapableResource {

    @Autowired
    private TaskManager taskManager;

    /**
     * Matches "tempDb" followed by optional digits. Request scope gives each request its own
     * instance with this name injected.
     */
    @PathParam("tempDbName")
    private String tempDbName;

    @Autowired
    private FieldMapper fieldMapper;

    @Autowired
    private DefaultTempDbProvider tempDbProvider;

    @Autowired
    private GlobalCache globalCache;

    /**
     * The provider of the temp db named in the path, so that a table's null config name finds its
     * database there and not in another provider.
     */
    private MultiDbProvider getMultiDbProvider() {
        return new MultiDbProvider(getDbProvider());
    }

    @Override
    protected String getDbConfigName() {
        // With no config name and no target table, imports go to the named temp database's handler
        // rather than to a fixed table.
        return null;
    }

    @Override
    protected TaskManager getTaskManager() {
        return taskManager;
    }

    @Override
    protected DatabaseProvider getDbProvider() {
        // Looked up by name on every call instead of being cached in a field.
        return tempDbProvider.getTempDb(tempDbName);
    }

    @Override
    protected String getTargetTableName() {
        return null;
    }

    private static final String TABLE_PATH = "/table/{tableName}";

    @Path(TABLE_PATH)
    public SimpleTableResource getTable(@PathParam("tableName") String tableName) {
        return new TableHandlerSimpleTableResource(null, tableName, getMultiDbProvider(), taskManager, fieldMapper, globalCache);
    }

    /**
     * The import service hands uploaded data back to this adapter, so file and JSON imports share
     * importMolecules.
     */
    private AbstractImportService importService = new AbstractImportService() {
        @Override

        protected TaskManager getTaskManager() {
            return SimpleTempDbResource.this.taskManager;
        }

        @Override
        protected ImportAdapter getInputstreamImportAdapter() {
            return SimpleTempDbResource.this;
        }
    };

    /**
     * Imports molecules (uploaded as a file) to the temporary database whose name is specified in the url path.
     */
    public ImportResultResponse importFile(HttpServletRequest request) throws Exception {
        return importService.importFile(request);
    }

    /**
     * Imports molecules (given as JSON data) to the temporary database whose name is specified in the url path.
     */
    public ImportResultResponse importJson(ImportData data) throws Exception {
        return importService.importJson(data);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String getDatabaseInfo() throws Exception {
        // Returns only the provider's name.
        return getDbProvider().getName();
    }

    @GET
    @Path("/table")
    @Produces(MediaType.APPLICATION_JSON)
    public Collection<TableInfo> getTables() throws Exception {
        return getDbHandler().listTables().values();
    }
}
