package beldetia.jchem.webservice2.util.objectstream;

import beldetia.jchem.ws2base.dto.ChMolecule;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses objects from {@link ObjectInputStream} as ChMolecule.
 *
 */
public class ChMoleculeObjectStream extends AbstractCloseableIterator<ChMolecule> {


    private static final Logger LOG = LoggerFactory.getLogger(ChMoleculeObjectStream.class);

    private static final int RESET_BUFFER_SIZE = 32;

    /**
     * The classes that a stream of molecules holds: the molecules, their process results and the
     * plain values of their additional data. Any other class is rejected.
     */
    private static final ObjectInputFilter MOLECULE_FILTER = ObjectInputFilter.Config.createFilter(
            "beldetia.jchem.ws2base.dto.ChMolecule;beldetia.jchem.ws2base.dto.ChProcessResultItem;java.lang.*;java.math.*;java.util.*;!*");


    /**
     * Objects are not necessarily wrapped in Java inputStream.
     * @return ObjectInputStream, if inputStream contained such, otherwise
     * returns original object. Closing input stream is responsibility
     * of user.
     * @param in original stream
     * @throws IOException  if object input stream cannot be created due to IO exception
     */
    public static InputStream wrapObjectInputStream(InputStream in) throws IOException {
        BufferedInputStream buff = new BufferedInputStream(in, RESET_BUFFER_SIZE);
        // The ObjectInputStream constructor reads the stream header, so mark first; 32 bytes
        // covers that header and lets reset rewind it.
        buff.mark(RESET_BUFFER_SIZE);
        try {
            return new ObjectInputStream(buff);
        } catch (StreamCorruptedException e) {
            // Rewinding hands back the header bytes already consumed, so the caller reads plain
            // input from its first byte.
            buff.reset();
            return buff;
        }
    }


    private final ObjectInputStream objectInputStream;


    public ChMoleculeObjectStream(ObjectInputStream objectInputStream) {
        this.objectInputStream = objectInputStream;
        // The filter must be set before any object is read; the JDK rejects setting it later.
        objectInputStream.setObjectInputFilter(MOLECULE_FILTER);
    }


    @Override
    protected ChMolecule computeNext() {
        try {
            Object object = objectInputStream.readUnshared();
            return ChMolecule.fromObject(object);
        } catch (EOFException e) {
            // End of stream is the normal end of the molecules, not an error.
            return endOfData();
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            // computeNext cannot throw checked exceptions, so corrupt data or a class the filter
            // rejects surfaces here as unchecked.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }


    @Override
    public void close() throws IOException {
        objectInputStream.close();
    }

}
