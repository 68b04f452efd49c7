package beldetia.jchem.monitor.api;

/**
 * A monitor a client polls by its id; the {@link TaskManager} keeps the progress behind the id.
 *
 * @param <P> progress-data type
 */
public interface PollableTaskMonitor<P> {

    /**
     * The id a client passes to the monitor resource's GET and DELETE.
     */
    String getMonitorId();
}
