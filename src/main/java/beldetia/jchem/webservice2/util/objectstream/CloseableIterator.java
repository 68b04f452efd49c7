package beldetia.jchem.webservice2.util.objectstream;

import java.io.Closeable;
import java.util.Iterator;

/**
 * Closeable wrapper of an iterator. Clients might use it to prevent resource leaks.
 * @param <T> element type
 */
public interface CloseableIterator<T> extends Iterator<T>, Closeable {

}
