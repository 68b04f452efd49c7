package beldetia.jchem.webservice2.util.objectstream;

import com.google.common.collect.AbstractIterator;

/**
 * Designed to be extended similar to {@link AbstractIterator}.
 * @param <T> element type
 */
public abstract class AbstractCloseableIterator<T> extends AbstractIterator<T> implements CloseableIterator<T> {
}
