/* Stand-in for the connect common library (not available here): turns exceptions into JAX-RS error answers,
   and is the program's exception mapper. */
package com.beldetia.connect.common.util;

import com.google.gson.JsonObject;

import java.util.Objects;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Wraps an exception into a WebApplicationException whose answer carries the error message as
 * JSON ({"message": ...}); as the program's exception mapper it answers every error so.
 */
@Provider
public class WebApplicationExceptionHandler implements ExceptionMapper<Exception> {

    /**
     * An answer without a body, such as that of a NotFoundException, gets the JSON message too.
     */
    @Override
    public Response toResponse(Exception e) {
        Response response = asWebApplicationException(e, MediaType.APPLICATION_JSON_TYPE).getResponse();
        return response.hasEntity() ? response
                : Response.fromResponse(response).type(MediaType.APPLICATION_JSON_TYPE).entity(message(e)).build();
    }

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
        return new WebApplicationException(t, Response.status(status).type(mediaType).entity(message(t)).build());
    }

    private static String message(Throwable t) {
        JsonObject entity = new JsonObject();
        entity.addProperty("message", Objects.toString(t.getMessage(), t.getClass().getName()));
        return entity.toString();
    }
}
