/*
 * Exposes the progresses that the task manager keeps under monitor ids over REST: GET answers the
 * progress as JSON, or 404 for an unknown id, and DELETE marks it cancelled.
 */
package beldetia.jchem.monitor.resources;

import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The progresses that the task manager keeps under their monitor ids: polled with GET (the
 * progress data, finished and cancelled), cancelled with DELETE.
 */
@Path("monitor")
@Produces(MediaType.APPLICATION_JSON)
public class MonitorResource {

    @Autowired
    private TaskManager taskManager;

    @GET
    @Path("{monitorId}")
    public Response getProgress(@PathParam("monitorId") String monitorId) {
        TaskProgress<?> progress = taskManager.getProgress(monitorId);
        if (progress == null) {
            throw new NotFoundException("No monitor with id: " + monitorId);
        }
        return Response.ok(progress).build();
    }

    @DELETE
    @Path("{monitorId}")
    public void cancel(@PathParam("monitorId") String monitorId) {
        // Called only for its 404: cancel on an unknown id finds null and does nothing, so without
        // this check the client would get a success.
        getProgress(monitorId);
        taskManager.cancel(monitorId);
    }
}
