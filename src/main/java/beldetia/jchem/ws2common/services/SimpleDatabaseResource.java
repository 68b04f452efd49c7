package beldetia.jchem.ws2common.services;

import beldetia.jchem.ws2common.dto.TableCopyRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.resources.ImportCapableResource;

import java.util.Collection;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * REST resource of one database: its info, its tables, table copy, and import into a new table.
 *
 * @param <T> type of the database info
 */
public interface SimpleDatabaseResource<T> extends ImportCapableResource {

    @GET
    T getDatabaseInfo() throws Exception;

    /**
     * matchingTags and descriptionFilter may be repeated query parameters. When absent, JAX-RS
     * passes them as empty sets rather than null.
     */
    @GET
    @Path("table")
    @Produces(MediaType.APPLICATION_JSON)
    Collection<TableInfo> getTables(@QueryParam("include") String include, @QueryParam("matchingTags") Set<String> matchingTags,
            @QueryParam("descriptionFilter") Set<String> descriptionFilter) throws Exception;

    /**
     * Unlike the table-level copy, this one names the source in the body (sourceTableName). A
     * request without targetTableName is refused.
     */
    @POST
    @Path("copy")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    TableInfo copy(TableCopyRequest copyRequest) throws Exception;
}
