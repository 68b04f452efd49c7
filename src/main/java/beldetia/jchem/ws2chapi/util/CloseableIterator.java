package beldetia.jchem.ws2chapi.util;

/**
 * A closeable iterator that also knows the total number of items behind it.
 *
 * @param <T> element type
 */
public interface CloseableIterator<T> extends beldetia.jchem.webservice2.util.objectstream.CloseableIterator<T> {

    /**
     * @return the total number of items (rows, not pages), not only the remaining ones
     */
    int countAll();
}
