package beldetia.jchem.ws2base.util;

/**
 * Holds the processing step that the ordered processors and the image calculator run on their
 * inputs.
 */
public class ParallelProcessor {

    private ParallelProcessor() {
    }

    /**
     * Computes an output from one input and a shared context (which may be null).
     */
    @FunctionalInterface
    public interface Processor<O, I, C> {

        /**
         * May throw any exception. The context is the same object for every input and may be null.
         */
        O process(I input, C context) throws Exception;
    }
}
