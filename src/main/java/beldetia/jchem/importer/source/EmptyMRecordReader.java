/*
 * Implements the record reader contract for input with no data: every query returns null, zero or
 * false, and every setter, seek or close does nothing.
 */
package beldetia.jchem.importer.source;

import beldetia.common.util.IntVector;
import beldetia.common.util.LongVector;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;

import java.io.IOException;

/**
 * Reader used for empty input; it returns no records.
 */
class EmptyMRecordReader implements MRecordReader {
	
	@Override public void close() throws IOException {
		//NOOP
	}

	public LongVector detectRecordPositions(IntVector vector) throws MolFormatException {
		return null;
	}

	/**
	 * Returns itself, so code that unwraps an encapsulated reader keeps using this empty one.
	 */
	@Override public MRecordReader getEncapsulatedReader() {
		return this;
	}

	public long getFilePointer() {
		return 0;
	}

	@Override public String getFooterAsString() {
		return null;
	}

	@Override public String getHeaderAsString() {
		return null;
	}

	public int getLineCount() {
		return 0;
	}

	public MolInputStream getMolInputStream() {
		return null;
	}

	public String getOptions() {
		return null;
	}

	@Override public String getRecognizedFormat() {
		// Gives a concrete format name; MRecordReaderImportSource looks this name up with
		// MFileFormatUtil.getFormat and tests its flags to choose the record type.
		return "sdf";
	}

	public boolean isPropertyRecord() {
		return false;
	}

	public boolean isSeekable() {
		return false;
	}

	@Override public MRecord nextRecord() throws MRecordParseException, IOException {
		// Returning null at once tells the reading loop there are no records, so iteration ends on
		// the first call.
		return null;
	}

	public void seek(long pos, int origin, int nlines) throws IOException {
		//NOOP
	}

	public void setProgressMonitor(MProgressMonitor monitor) {
		//NOOP
	}

	public MRecord skipRecord() throws MRecordParseException, IOException {
		return null;
	}
}
