package beldetia.jchem.ws2base.util.orderedprocessor;

import com.beldetia.connect.common.dto.BatchResult;

import java.util.Iterator;

/**
 * Processes inputs in parallel and gives the results in the order of the inputs.
 */
public interface OrderedProcessor<O, I, C> {

    /**
     * The results of the inputs, in input order; a failed input makes next() throw an unchecked
     * exception.
     */
    Iterator<O> createBufferedProcessor(Iterator<? extends I> inputs, C context);

    /**
     * The results of the inputs, in input order, each one wrapped with its failure if it failed.
     */
    Iterable<BatchResult<O>> createBufferedProcessorBatch(Iterable<? extends I> inputs, C context);
}
