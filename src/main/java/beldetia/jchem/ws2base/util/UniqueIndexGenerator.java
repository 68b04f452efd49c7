package beldetia.jchem.ws2base.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread-safe sequence of increasing indexes, starting at the given value.
 */
public class UniqueIndexGenerator {

    private final AtomicInteger next;

    public UniqueIndexGenerator(int start) {
        next = new AtomicInteger(start);
    }

    /**
     * Atomic, so concurrent callers never get the same index; past Integer.MAX_VALUE the counter
     * wraps to negative values.
     */
    public int getNewIndex() {
        return next.getAndIncrement();
    }
}
