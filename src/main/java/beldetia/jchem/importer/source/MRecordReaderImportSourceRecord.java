/*
 * Wraps one record from a record reader, exposing its structure as a string or as bytes according
 * to the type fixed by the source, and its properties as attributes. It keeps the reader so that a
 * missing string can be rebuilt from the reader's header and footer around the raw record text.
 */
package beldetia.jchem.importer.source;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

class MRecordReaderImportSourceRecord implements ImportSourceRecord{
	private final MRecord record;
	private final MRecordReader reader;
	private final RecordType type;
	
	MRecordReaderImportSourceRecord(MRecord record, MRecordReader reader, RecordType type) {
		this.record = record;
		this.reader = reader;
		this.type = type;
	}

	@Override public byte[] getByteArray() {
		if (record == null) {
			throw new IllegalStateException("No record available!");
		}
		// Only BINARY records return bytes; other types throw IllegalStateException, so callers
		// must check getType first.
		if (type.equals(RecordType.BINARY)) 
			return record.getMolBytes();
		else 
			throw new IllegalStateException("Use the getNextString() for string formats");
	}

	@Override public String getString() {
		if (record == null) {
			throw new IllegalStateException("No record available!");
		}
		if (type.equals(RecordType.STRING)) {	
			String molString = record.getMolString();
			// A null or empty mol string falls back to the header, the raw record text and the
			// footer joined in that order, leaving out a null header or footer.
			if (molString == null || "".equals(molString)) {
				molString = fixedGetMolString(reader, record);
			}
			return molString;
		}
		else 
			throw new IllegalStateException("Use the getNextByteArray() for binary formats");
	}
	
	@Override
	public Molecule getMolecule() {
		// Reader records are only STRING or BINARY, so MOLECULE_EXTRACTOR reads their structure
		// through the string or byte accessors and never calls this.
		return null;
	} 
	
	@Override public Object getAttribute(String key) {
		if (record == null) {
			throw new IllegalStateException("No record available!");
		}
		// Without a property container every attribute reads as null.
		MPropertyContainer props = record.getPropertyContainer();
		if (props == null) {
			return null;
		} else {
			Object value = props.getObject(key);
			if (value == null)
				return null;
			else 
				return value;
		}
	}

	//rebuilds the molecule string from the reader's header, the raw record and the reader's footer
	private static String fixedGetMolString(MRecordReader reader, MRecord record) {
		String header = reader.getHeaderAsString();
		String footer = reader.getFooterAsString();
		StringBuilder source = new StringBuilder();
		if (header != null) {
			source.append(header);
		}
		source.append(record.getString());
		if (footer != null) {
			source.append(footer);
		}						
		return source.toString();
	}
		
	@Override public Set<String> getAttributeKeys() {
		MPropertyContainer props = record.getPropertyContainer();
		// Keys are copied into a LinkedHashSet in the container's order; a record with no property
		// container gives an empty set.
		return Sets.newLinkedHashSet(Arrays.asList(props == null ?new String[0] : props.getKeys()));
	}
	
	@Override public RecordType getType() {
		return type;
	}
}
