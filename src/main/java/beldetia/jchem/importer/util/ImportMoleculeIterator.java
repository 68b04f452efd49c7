/*
 * Turns a push-style ImportMoleculeProvider into a pull-style iterator of molecules. A dedicated
 * thread, started by the constructor, writes molecules into a queue that holds at most 40 and ends
 * with a marker. computeNext takes from that queue, blocking while it is empty, and rethrows any
 * provider failure once it reaches the marker.
 */
package beldetia.jchem.importer.util;

import beldetia.jchem.webservice2.util.objectstream.AbstractCloseableIterator;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;

import com.beldetia.connect.common.dto.BatchResult;
import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportMoleculeIterator extends AbstractCloseableIterator<ChMolecule> {
    private static final Logger LOG = LoggerFactory.getLogger(ImportMoleculeIterator.class);
    private static final ThreadFactory FORWARDER_THREADFACTORY =
            new ThreadFactoryBuilder().setNameFormat("ImportIteratorThread-%s").build();

    private BlockingQueue<ChMolecule> buffer = new LinkedBlockingQueue<>(40);
    /**
     * End marker recognised by identity in computeNext, so a real molecule with equal contents
     * cannot end the iteration.
     */
    private static final ChMolecule END_OF_DATA = new ChMolecule("cn", null);

    /**
     * Set by the producer thread before the end marker is queued, and read by computeNext only
     * after it takes the marker.
     */
    private Exception error = null;

    private final Thread producer;

    public ImportMoleculeIterator(ImportMoleculeProvider importProvider, ImportCallback callback) {
        // The producer starts in the constructor; close() interrupts it, so a consumer that stops
        // reading does not leave it blocked on a full queue.
        producer = FORWARDER_THREADFACTORY.newThread(() -> {
            MoleculeOutputStream out = new MoleculeOutputStream() {
                @Override
                public void write(ChMolecule molecule, Map<String, BatchResult<?>> preCalculatedFields) throws Exception {
                    // Blocks while the queue is full, so the provider runs at most 40 molecules
                    // ahead of the reader.
                    buffer.put(molecule);
                }

                @Override
                public void flush() throws IOException {
                }

                @Override
                public void close() throws IOException {
                    try {
                        buffer.put(END_OF_DATA);
                    } catch (InterruptedException e) {
                        LOG.error(e.getMessage(), e);
                    }
                }
            };
            try {
                importProvider.writeMolecules(out, callback);
            } catch (Exception e) {
                error = e;
            } finally {
                try {
                    // Runs after success and failure alike, so the reader is handed the end marker
                    // in both cases.
                    out.close();
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        });
        producer.start();
    }

    @Override
    protected ChMolecule computeNext() {
        try {
            ChMolecule chMolecule = buffer.take();
            if (chMolecule != END_OF_DATA) {
                return chMolecule;
            } else {
                if (error != null) {
                    // Molecules queued before the failure are returned first; the error surfaces
                    // on the call after the last of them.
                    throw ExceptionHandler.asIllegalState(error);
                }
                return endOfData();
            }
        } catch (InterruptedException e) {
            // An interrupted reader gets an unchecked exception, since Iterator methods cannot
            // throw InterruptedException.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Interrupts the producer and empties the queue, so its end marker fits in.
     */
    @Override
    public void close() throws IOException {
        producer.interrupt();
        buffer.clear();
    }
}
