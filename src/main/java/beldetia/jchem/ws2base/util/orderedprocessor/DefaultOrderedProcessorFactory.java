package beldetia.jchem.ws2base.util.orderedprocessor;

import beldetia.jchem.ws2base.util.ParallelProcessor;

import com.beldetia.connect.common.dto.BatchResult;
import com.google.common.collect.AbstractIterator;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

/**
 * Makes ordered processors that keep a bounded number of inputs in work on the executor (without
 * an executor they run on the calling thread) and wait for the results in input order.
 */
public class DefaultOrderedProcessorFactory implements OrderedProcessorFactory {

    /**
     * At most this many inputs are in work ahead of the result being returned, e.g. 8 processors
     * allow 16.
     */
    private static final int BUFFER_SIZE = 2 * Runtime.getRuntime().availableProcessors();

    @Override
    public <O, I, C> OrderedProcessor<O, I, C> newProcesor(ExecutorService executor, ParallelProcessor.Processor<O, I, C> processor) {
        // A direct executor runs each task inside execute(), so the filling loop computes up to
        // BUFFER_SIZE results on the caller's thread before the first one is returned.
        ExecutorService target = executor != null ? executor : MoreExecutors.newDirectExecutorService();
        return new OrderedProcessor<O, I, C>() {

            @Override
            public Iterator<O> createBufferedProcessor(Iterator<? extends I> inputs, C context) {
                Iterator<BatchResult<O>> results = process(target, processor, inputs, context);
                return new AbstractIterator<O>() {
                    @Override
                    protected O computeNext() {
                        if (!results.hasNext()) {
                            return endOfData();
                        }
                        try {
                            // After an exception the AbstractIterator stays failed, so no later
                            // result can be taken from this iterator.
                            return results.next().tryGetResult();
                        } catch (RuntimeException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new IllegalStateException(e.getMessage(), e);
                        }
                    }
                };
            }

            @Override
            public Iterable<BatchResult<O>> createBufferedProcessorBatch(Iterable<? extends I> inputs, C context) {
                // Each call to iterator() starts a new pass with its own pending queue, so
                // iterating twice processes every input twice.
                return () -> process(target, processor, inputs.iterator(), context);
            }
        };
    }

    /**
     * Submits the inputs as results are taken, keeping at most BUFFER_SIZE of them in work. A
     * result that no executor thread has started yet is computed on the calling thread, so a busy
     * executor (or a caller that runs on it) cannot stall the processing.
     */
    private static <O, I, C> Iterator<BatchResult<O>> process(ExecutorService executor, ParallelProcessor.Processor<O, I, C> processor,
            Iterator<? extends I> inputs, C context) {
        // Tasks in submission order; taking from the head gives the results in input order.
        Deque<FutureTask<O>> pending = new ArrayDeque<>();
        return new AbstractIterator<BatchResult<O>>() {
            @Override
            protected BatchResult<O> computeNext() {
                // Inputs are read only here, as results are taken, so the input is never read more
                // than BUFFER_SIZE tasks ahead.
                while (pending.size() < BUFFER_SIZE && inputs.hasNext()) {
                    I input = inputs.next();
                    FutureTask<O> task = new FutureTask<>(() -> processor.process(input, context));
                    executor.execute(task);
                    pending.add(task);
                }
                // Empty only once the inputs are exhausted and every result has been returned.
                if (pending.isEmpty()) {
                    return endOfData();
                }
                FutureTask<O> next = pending.poll();
                // does nothing if an executor thread has taken the task already
                next.run();
                try {
                    return BatchResult.success(next.get());
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // Unwraps the processor's exception; an Error cause stays wrapped in the
                    // ExecutionException.
                    return BatchResult.failure(cause instanceof Exception ? (Exception) cause : e);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and reports this input as failed
                    // instead of throwing.
                    Thread.currentThread().interrupt();
                    return BatchResult.failure(e);
                }
            }
        };
    }
}
