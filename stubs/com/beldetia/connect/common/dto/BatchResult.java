/* Stand-in for the connect common library (not available here): the result or the failure of one processed item. */
package com.beldetia.connect.common.dto;

/**
 * Holds either the result of one processed item or the exception that processing it raised.
 */
public class BatchResult<T> {
    private final T result;
    private final Exception failure;

    private BatchResult(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public static <T> BatchResult<T> success(T result) {
        return new BatchResult<>(result, null);
    }

    public static <T> BatchResult<T> failure(Exception e) {
        return new BatchResult<>(null, e);
    }

    /**
     * Answers the result, or throws the stored failure.
     */
    public T tryGetResult() throws Exception {
        if (failure != null) {
            throw failure;
        }
        return result;
    }
}
