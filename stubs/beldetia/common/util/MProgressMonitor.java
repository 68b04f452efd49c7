/* Stand-in for the chemistry toolkit (not available here): a progress callback, only named by a reader method; the chemistry is done by CDK. */
package beldetia.common.util;

/**
 * Progress callback type of the toolkit's readers; the stand-in's readers report no progress.
 */
public interface MProgressMonitor {
}
