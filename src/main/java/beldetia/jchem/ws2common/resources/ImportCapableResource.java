package beldetia.jchem.ws2common.resources;

import beldetia.jchem.ws2common.dto.ImportData;
import beldetia.jchem.ws2common.dto.ImportResultResponse;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * REST resource that imports molecules: a multipart upload (form fields monitorId, tableName,
 * parameters, then the file) or a JSON ImportData body, both POSTed to the resource path.
 */
public interface ImportCapableResource {

    /**
     * Both methods POST to the same path; JAX-RS chooses by the request Content-Type, multipart
     * here and JSON below.
     */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    ImportResultResponse importFile(@Context HttpServletRequest request) throws Exception;

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    ImportResultResponse importJson(ImportData data) throws Exception;
}
