package beldetia.jchem.ws2common.resources;

import beldetia.jchem.ws2common.dto.MolExportRequest;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * REST resource that exports molecules as a file download ("export"), or stores the export and
 * answers a URL to download it from ("exportUrl").
 */
public interface ExportCapableResource {

    /**
     * Export with the request read from the query parameters.
     */
    @GET
    @Path("export")
    Response export(@Context HttpServletRequest httpRequest) throws Exception;

    /**
     * Same path as the GET variant; JAX-RS picks this one for a POST with a JSON body.
     */
    @POST
    @Path("export")
    @Consumes(MediaType.APPLICATION_JSON)
    Response export(MolExportRequest request) throws Exception;

    /**
     * Answers the download URL as plain text; uriInfo is passed so the URL can be built from the
     * request's base.
     */
    @POST
    @Path("exportUrl")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    String createExportResource(MolExportRequest request, @Context UriInfo uriInfo) throws Exception;
}
