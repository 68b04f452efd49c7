/* Stand-in for the connect common library (not available here): turns exceptions into JAX-RS error answers. */
package com.beldetia.connect.common.util;

import com.google.gson.JsonObject;

import java.util.Objects;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Wraps an exception into a WebApplicationException whose answer carries the error message as
 * JSON ({"message": ...}).
 */
public class WebApplicationExceptionHandler {

    /**
     * An IllegalArgumentException answers 400, anything else 500; a WebApplicationException is
     * handed back as it is.
     */
    public static WebApplicationException asWebApplicationException(Throwable t, MediaType mediaType) {
        if (t instanceof WebApplicationException) {
            return (WebApplicationException) t;
        }
        Response.Status status = t instanceof IllegalArgumentException
                ? Response.Status.BAD_REQUEST : Response.Status.INTERNAL_SERVER_ERROR;
        JsonObject entity = new JsonObject();
        entity.addProperty("message", Objects.toString(t.getMessage(), t.getClass().getName()));
        return new WebApplicationException(t, Response.status(status).type(mediaType).entity(entity.toString()).build());
    }
}
