package beldetia.jchem.ws2chapi.util;

/**
 * Designed to be extended like Guava's AbstractIterator, adding {@link #countAll()}.
 *
 * @param <T> element type
 */
public abstract class AbstractCloseableIterator<T> extends beldetia.jchem.webservice2.util.objectstream.AbstractCloseableIterator<T>
        implements CloseableIterator<T> {
}
