/*
 * Declares the HTTP verb, sub-path and media types of each single-table operation as JAX-RS
 * annotations on an interface, so an implementing class supplies only the behaviour. The import
 * and export endpoints come from the two extended interfaces. Methods without @Path answer on the
 * table's own path and are told apart by verb: DELETE drops the table, PUT updates it and GET
 * returns its info. Every JSON-producing method answers a DTO that the JSON provider serialises.
 */
package beldetia.jchem.ws2common.resources;

import beldetia.jchem.ws2common.dto.DataOperation;
import beldetia.jchem.ws2common.dto.DataOperationResult;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.JsonResult;
import beldetia.jchem.ws2common.dto.MolRequest;
import beldetia.jchem.ws2common.dto.TableCopyRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableOperation;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

/**
 * REST resource of one table (".../table/{tableName}"): table info, label change and drop, row
 * count, headers, data operations, search, copy, and the import and export of its molecules.
 */
public interface SimpleTableResource extends ImportCapableResource, ExportCapableResource {

    /**
     * Bound to the table path itself and answers the info of the table being dropped.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    TableInfo drop() throws Exception;

    @POST
    @Path("data")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    DataOperationResult doDataOperation(DataOperation operation) throws Exception;

    @GET
    @Path("count")
    @Produces(MediaType.APPLICATION_JSON)
    Integer rowCount() throws Exception;

    /**
     * Shares the "search" sub-path with simpleSearch below; JAX-RS tells the two apart by verb,
     * POST with a JSON body here and GET with query parameters there.
     */
    @POST
    @Path("search")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    JsonResult search(MolRequest request, @Context UriInfo uriInfo) throws Exception;

    /**
     * viewId is optional for the client; when it is absent, JAX-RS passes null.
     */
    @GET
    @Path("headers")
    @Produces(MediaType.APPLICATION_JSON)
    List<HeaderInfo> listHeaderInfos(@QueryParam("viewId") String viewId) throws Exception;

    /**
     * Search with the request read from the query parameters.
     */
    @GET
    @Path("search")
    @Produces(MediaType.APPLICATION_JSON)
    JsonResult simpleSearch(@Context HttpServletRequest httpRequest, @Context UriInfo uriInfo) throws Exception;

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    TableInfo update(TableOperation operation) throws Exception;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    TableInfo tableInfo() throws Exception;

    /**
     * Unlike the other methods here, this one declares no checked exception.
     */
    @POST
    @Path("copy")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    TableInfo copy(TableCopyRequest copyRequest);
}
