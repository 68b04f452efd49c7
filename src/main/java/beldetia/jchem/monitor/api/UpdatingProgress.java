package beldetia.jchem.monitor.api;

/**
 * Base of the progress-data objects that a running task keeps up to date for its pollers.
 */
public class UpdatingProgress {
}
