/*
 * Pairs an input stream with the import format detected for it, so both can be handed on together;
 * the constructor rejects a null stream or format with a NullPointerException carrying the given
 * message.
 */
package beldetia.jchem.importer.source;

import beldetia.jchem.importer.format.ImportFormatInformation;

import com.google.common.base.Preconditions;

import java.io.InputStream;

class AnalyzedInputStream {
	private final InputStream stream;
	private final ImportFormatInformation dataFormat;

	AnalyzedInputStream(InputStream stream, ImportFormatInformation dataFormat) {
		this.stream = Preconditions.checkNotNull(stream, "Delegated stream must be provided for analyzed stream!");
		this.dataFormat = Preconditions.checkNotNull(dataFormat, "Format must be provided for analyzed stream!");
	}

	public InputStream openStream() {
		return stream;
	}


	public ImportFormatInformation getDataFormat() {
		return dataFormat;
	}
}
