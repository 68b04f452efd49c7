/*
 * Iterates the molecules read by a MolImporter for a given format and charset, wrapping each in a
 * ChMolecule without the attribute handling or format analysis used elsewhere in this package.
 * Closing closes the importer.
 */
package beldetia.jchem.importer.source;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.util.iterator.MoleculeIterator;

import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleChMoleculeIterator extends AbstractIterator<ChMolecule> implements Iterator<ChMolecule>, Closeable {
	private static final Logger LOG = LoggerFactory.getLogger(SimpleChMoleculeIterator.class);

	private final MolImporter importer;
	private final MoleculeIterator delegate;
	private boolean ignoreError;

	public SimpleChMoleculeIterator(InputStream in, String format, Charset charset, boolean ignoreError) throws MolFormatException, IOException {
		// A null charset fails at once with NullPointerException; otherwise the charset is passed
		// to MolImporter by name.
		this.importer = new MolImporter(in, format, Preconditions.checkNotNull(charset, "Charset must be provided for SimpleChMoleculeIterator!").name());
		this.delegate = importer.getMoleculeIterator();
		this.ignoreError = ignoreError;
	}
	
	@Override public void close() throws IOException {
		importer.close();
	}
		
	@Override protected ChMolecule computeNext() {
		// With ignoreError, any exception while reading logs a warning and ends the iteration
		// instead of propagating; molecules already returned stay usable, and AbstractIterator
		// reports no further elements after endOfData.
		if (ignoreError) {
			try {
				return computeNextInner();
			} catch (Exception e) {
				LOG.warn("Import finished unexpectedly: " + e.getMessage(), e);
				return endOfData();
			}
		} else {
			return computeNextInner();
		}
	}
	
	private ChMolecule computeNextInner() {
		if (delegate.hasNext()) {
			return new ChMolecule(delegate.next());
		} else {
			return endOfData();
		}		
	}
}
