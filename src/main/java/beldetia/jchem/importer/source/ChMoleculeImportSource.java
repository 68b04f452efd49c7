/*
 * Adapts a closeable iterator of ChMolecule objects into an import source, typing each record by
 * whether its source is a String, a byte array or a Molecule. The constructor pulls and converts
 * up to the first twenty entries into an immutable list. computeNext then drains that list and
 * afterwards converts the remaining input one entry at a time. Closing closes the wrapped input.
 */
package beldetia.jchem.importer.source;

import beldetia.jchem.importer.format.ImportFormatInformation;
import beldetia.jchem.webservice2.util.objectstream.CloseableIterator;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.struc.Molecule;

import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

public class ChMoleculeImportSource extends AbstractIterator<ImportSourceRecord> implements ImportSource {
	//number of input entries converted eagerly in the constructor
	private static final int BUFFER_SIZE = 20;

	private final CloseableIterator<ChMolecule> input;
	private final ImportFormatInformation formatInfo;
	
	private final Iterator<ImportSourceRecord> bufferIterator;
	

	public ChMoleculeImportSource(CloseableIterator<ChMolecule> input, ImportFormatInformation formatInfo) {
		this.input = input;
		this.formatInfo = formatInfo;
		
		// Iterators.limit advances the shared input, so after this loop the input sits just past
		// the buffered entries and computeNext continues from there without repeats; with fewer
		// than twenty entries the whole input is consumed here.
		Iterator<ChMolecule> bufferIterator = Iterators.limit(input, BUFFER_SIZE);
		ImmutableList.Builder<ImportSourceRecord> bufferBuilder = ImmutableList.builder();
		while (bufferIterator.hasNext()) {
			bufferBuilder.add(convert(bufferIterator.next()));
		}
		this.bufferIterator = bufferBuilder.build().iterator();
	}

	@Override
	protected ImportSourceRecord computeNext() {
		if (bufferIterator != null && bufferIterator.hasNext()) {
			return bufferIterator.next();
		}
		if (!input.hasNext()) {
			return endOfData();
		}
		return convert(input.next());
	}

	private ImportSourceRecord convert(final ChMolecule molecule) {
		// The raw source wins over the parsed molecule; if both are null, the instanceof checks
		// all fail and the getClass call below throws a NullPointerException.
		final Object source = molecule.getSource() != null ? molecule.getSource() : molecule.getMolecule();
		final RecordType type;
		if (source instanceof String) {
			type = RecordType.STRING;
		} else
		if (source instanceof byte[]) {
			type = RecordType.BINARY;
		} else
		if (source instanceof Molecule) {
			type = RecordType.MOLECULE;
		} else {
			throw new IllegalStateException("Unhandled structure source: " + source.getClass().getName());
		}
		// The accessors cast without checking, so callers must consult getType first; for example
		// getString on a BINARY record throws ClassCastException. Attribute calls read the
		// molecule's additional-data map each time they are called.
		ImportSourceRecord convertedMolecule = new ImportSourceRecord() {
			@Override
			public RecordType getType() {
				return type;
			}

			@Override
			public String getString() {
				return (String)source;
			}

			@Override
			public byte[] getByteArray() {
				return (byte[])source;
			}

			@Override
			public Molecule getMolecule() {
				return (Molecule)source;
			}

			@Override
			public Set<String> getAttributeKeys() {
				return molecule.getAdditionalData().keySet();
			}

			@Override
			public Object getAttribute(String key) {
				return molecule.getAdditionalData().get(key);
			}
		};
		// A null formatInfo means no mapping info is extracted at all.
		if (formatInfo != null) {
			try {
				//failures while extracting mapping info are ignored
				formatInfo.extractAdditionalMappingInfo(convertedMolecule);
			} catch (Exception e) {}
		}
		return convertedMolecule;
	}

	@Override
	public void close() throws IOException {
		input.close();
	}
}
