/* Stand-in for the connect common library (not available here): turns checked exceptions into unchecked ones. */
package com.beldetia.connect.common.util;

/**
 * Rethrow helper for code that cannot declare checked exceptions.
 */
public class ExceptionHandler {

    /**
     * Answers a RuntimeException as it is, anything else wrapped in an IllegalStateException that
     * keeps it as the cause.
     */
    public static RuntimeException asIllegalState(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new IllegalStateException(t.getMessage(), t);
    }
}
