/*
 * Wraps a stream so that callers can follow how many bytes have been consumed: each successful
 * read or skip adds to one running total, which getBytesRead answers and which is pushed to the
 * listener if there is one.
 */
package beldetia.jchem.webservice2.util.importutil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.LongConsumer;

/**
 * Passes a stream on and counts the bytes read through it; the optional listener gets the
 * running count after each read.
 */
public class ForwardingInputStream extends FilterInputStream {
    private final LongConsumer bytesReadListener;
    private long bytesRead;

    public ForwardingInputStream(InputStream in) {
        this(in, null);
    }

    public ForwardingInputStream(InputStream in, LongConsumer bytesReadListener) {
        super(in);
        this.bytesReadListener = bytesReadListener;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    @Override
    public int read() throws IOException {
        // The end of the stream (-1) adds nothing.
        int b = super.read();
        if (b >= 0) {
            count(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // -1 at the end and 0 for a zero-length request are not counted;
        // FilterInputStream.read(byte[]) delegates here, so such reads are counted once.
        if (n > 0) {
            count(n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        if (skipped > 0) {
            count(skipped);
        }
        return skipped;
    }

    /**
     * The listener gets the total, not the increment: reads of 100 and then 50 bytes report 100
     * and then 150.
     */
    private void count(long n) {
        bytesRead += n;
        if (bytesReadListener != null) {
            bytesReadListener.accept(bytesRead);
        }
    }
}
