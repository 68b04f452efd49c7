/*
 * Combines record iteration with closing, so consumers can release the underlying input when they
 * are done.
 */
package beldetia.jchem.importer.source;

import java.io.Closeable;
import java.util.Iterator;

public interface ImportSource extends Iterator<ImportSourceRecord>, Closeable {
}
