package beldetia.jchem.ws2common.services;

import beldetia.jchem.ws2common.dto.ImportData;

import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST utility services: structure conversion to a download format, and a counter task that
 * answers the id of its pollable monitor.
 */
public interface UtilServiceExt {

    /**
     * Converts a structure file sent as the body.
     */
    @POST
    @Path("convert/{format}")
    @Consumes("*/*")
    Response convertStream(@PathParam("format") String format, InputStream inputStream) throws Exception;

    /**
     * Converts the structures of a JSON import.
     */
    @POST
    @Path("convert/{format}")
    @Consumes(MediaType.APPLICATION_JSON)
    Response convertStream(@PathParam("format") String format, ImportData data) throws Exception;

    /**
     * Answers the id of the counter's monitor as plain text, to be polled at monitor/{id}. A
     * seconds value that is not an int matches no method and answers 404.
     */
    @POST
    @Path("counter/{seconds}")
    @Produces(MediaType.TEXT_PLAIN)
    String startCounter(@PathParam("seconds") int seconds) throws Exception;
}
