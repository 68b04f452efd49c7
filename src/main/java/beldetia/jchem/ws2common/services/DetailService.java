/*
 * Two GET endpoints relative to wherever this sub-resource is mounted: one lists the column
 * headers, the other maps field names to values for a single row.
 */
package beldetia.jchem.ws2common.services;

import beldetia.jchem.ws2common.dto.HeaderInfo;

import java.util.Collection;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * REST sub-resource giving a table's headers and the fields of one row.
 */
public interface DetailService {

    @GET
    @Path("headers")
    @Produces(MediaType.APPLICATION_JSON)
    Collection<HeaderInfo> getHeaders() throws Exception;

    /**
     * rowId is bound as an int, so JAX-RS answers a non-numeric path segment itself, before the
     * implementation is called.
     */
    @GET
    @Path("detail/{rowId}")
    @Produces(MediaType.APPLICATION_JSON)
    Map<String, Object> getDetail(@PathParam("rowId") int rowId) throws Exception;
}
