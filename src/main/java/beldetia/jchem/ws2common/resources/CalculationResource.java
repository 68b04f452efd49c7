package beldetia.jchem.ws2common.resources;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * REST sub-resource that calculates values for an uploaded structure: a multipart body with an
 * optional JSON "parameters" part and a structure file part.
 */
public interface CalculationResource {

    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    Response calculateUpload(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception;
}
