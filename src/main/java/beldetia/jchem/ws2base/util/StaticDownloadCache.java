package beldetia.jchem.ws2base.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Keeps prepared export responses until they are downloaded: each one is served once, by
 * {@link DownloadResource}, from the URL that {@link #generateExportUrl} answers.
 */
public class StaticDownloadCache {

    /**
     * Static, so it is shared by all requests in the JVM; a response that is never downloaded
     * stays here.
     */
    private static final Map<String, Response> DOWNLOADS = new ConcurrentHashMap<>();

    private StaticDownloadCache() {
    }

    /**
     * Stores the response and answers its download URL, "download/{id}" under the base URI.
     */
    public static String generateExportUrl(Response response, UriInfo uriInfo) {
        // A random UUID per download, so ids do not repeat and cannot be derived from each other.
        String id = UUID.randomUUID().toString();
        DOWNLOADS.put(id, response);
        return uriInfo.getBaseUriBuilder().path(DownloadResource.class).path(id).build().toString();
    }

    /**
     * Serves a stored response once; an unknown or already served id is not found.
     */
    @Path("download")
    public static class DownloadResource {

        @GET
        @Path("{id}")
        public Response download(@PathParam("id") String id) {
            // The entry is removed atomically, so of two concurrent requests for one id only one
            // gets the response.
            Response response = DOWNLOADS.remove(id);
            if (response == null) {
                throw new NotFoundException("No download with id: " + id);
            }
            // Served as a new response built from the stored one.
            return Response.fromResponse(response).build();
        }
    }
}
