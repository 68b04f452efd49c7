/*
 * Reads chemical records from a stream and exposes them as import source records. The public
 * stream constructors first run format analysis, unless the look-ahead size is zero, then pass the
 * resulting stream and detected format to the main constructor. That constructor builds a record
 * reader, picks one record type for the whole input from the recognized format's flags, and sets
 * up a lazy iterator. With fragmentation enabled, each record other than a reaction or R-group
 * molecule is parsed and replaced by one record per fragment, all sharing the original attributes.
 * Iteration calls go to that iterator and closing closes the reader.
 */
package beldetia.jchem.importer.source;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.jchem.importer.Fragmenter;
import beldetia.jchem.importer.format.ImportFormatAnalyzer;
import beldetia.jchem.importer.format.ImportFormatInformation;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MRecordReaderImportSource implements ImportSource{
	private static final Logger LOG = LoggerFactory.getLogger(MRecordReaderImportSource.class);
		
	private final MRecordReader reader;

	private final Iterator<? extends ImportSourceRecord> delegate;
	/**
	 * Fixed for the whole input at construction; every record that is not a fragment gets this
	 * type.
	 */
	private final RecordType type;
	
	private final ImportFormatInformation dataFormat;

	public MRecordReaderImportSource(InputStream inputStream, ExecutorService executor) throws IOException, InterruptedException {
		this(inputStream, false, executor);
	}

	public MRecordReaderImportSource(InputStream inputStream, boolean considerFragmentation, ExecutorService executor) throws IOException, InterruptedException {
		this(inputStream, (Integer)null, considerFragmentation, executor);
	}

	public MRecordReaderImportSource(InputStream inputStream, Integer lookAheadBufferSize, ExecutorService executor) throws IOException, InterruptedException {
		this(inputStream, lookAheadBufferSize, false, executor);
	}
	
	public MRecordReaderImportSource(InputStream inputStream, Integer lookAheadBufferSize, boolean considerFragmentation, ExecutorService executor) throws IOException, InterruptedException {
		// A delegating constructor call must come first, so the analysis runs inside its argument
		// through the static analyze helper, and the private constructor unpacks the result.
		this(analyze(inputStream, lookAheadBufferSize, executor), considerFragmentation);
	}
		
	private MRecordReaderImportSource(AnalyzedInputStream analyzedInput, final boolean considerFragmentation) throws IOException {
		this(analyzedInput.openStream(), analyzedInput.getDataFormat(), considerFragmentation);
	}
	
	public MRecordReaderImportSource(InputStream inputStream, ImportFormatInformation dataFormat, final boolean considerFragmentation) throws IOException {
		this.dataFormat = dataFormat;
		// The analyzed format is looked up only so createRecordReader can decide whether to unwrap
		// an encapsulated reader.
		MFileFormat mformat = MFileFormatUtil.getFormat(dataFormat.getFileFormat());
		
		this.reader = createRecordReader(inputStream, mformat, dataFormat);
		// The record type is decided from the format the reader reports rather than the analyzed
		// one; for empty input that is sdf from EmptyMRecordReader.
		mformat = MFileFormatUtil.getFormat(reader.getRecognizedFormat());
					
		// Flag 8 set with flag 32 clear selects binary records; every other combination, including
		// both flags set, yields string records.
		if (mformat.isFlagSet(8L) && !mformat.isFlagSet(32L)) {
			type = RecordType.BINARY;
		}
		else {
			type = RecordType.STRING;
		}
		
		//merge the molecules into a simple iterator
		this.delegate = Iterators.concat(new AbstractIterator<Iterator<? extends ImportSourceRecord>>() {
			@Override protected Iterator<? extends ImportSourceRecord> computeNext() {
				try {
					MRecord nextRecord = reader.nextRecord();
					if (nextRecord == null) {
						return endOfData();
					}
					ImportSourceRecord originalRecord = new MRecordReaderImportSourceRecord(nextRecord, reader, type);
					// Without fragmentation the raw record is passed through unparsed.
					if (!considerFragmentation) return Iterators.singletonIterator(originalRecord);

					// Fragmentation needs a parsed Molecule, so the record is parsed here;
					// reactions and R-group molecules keep the unparsed original record. If the
					// fragmenter returns no fragments, the record contributes nothing and concat
					// moves on to the next one.
					Molecule molecule = ImportSourceRecord.MOLECULE_EXTRACTOR.apply(originalRecord);
					if (SKIP_FRAGMENTATION.apply(molecule)) {
						return Iterators.singletonIterator(originalRecord);
					} else {
						return getFragmentsIterator(molecule, originalRecord);
					}
				} catch (MRecordParseException e) {
					// A parse error is wrapped as IllegalStateException whose cause is an
					// IOException around the original; any other exception becomes an
					// IllegalStateException with its own cause.
					throw new IllegalStateException(e.getMessage(), new IOException("Error occured during reading the next record!", e));
				} catch (Exception e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
		});
	}
		
	private static final Predicate<Molecule> SKIP_FRAGMENTATION = new Predicate<Molecule>() {
		@Override
		//reaction as well as R-group molecule fragmentation should be skipped
		public boolean apply(Molecule molecule) {
			return molecule instanceof RgMolecule || molecule instanceof RxnMolecule;
		}
	};

	/**
	 * A look-ahead size of zero leaves analyzeInput uncalled and keeps the caller's stream, and
	 * null keeps the analyzer's default size; the null check comes first, so the zero comparison
	 * never unboxes null.
	 */
	private static AnalyzedInputStream analyze(InputStream inputStream, Integer lookAheadBufferSize, ExecutorService executor) throws IOException, InterruptedException {
		ImportFormatAnalyzer analyzer = new ImportFormatAnalyzer();
		if (lookAheadBufferSize != null) {
			analyzer.setLookAheadBufferSize(lookAheadBufferSize);
		}
		
		InputStream analyzed = (lookAheadBufferSize != null && lookAheadBufferSize == 0) ? inputStream : analyzer.analyzeInput(inputStream, null, null, executor);
		return new AnalyzedInputStream(analyzed, analyzer.getDataFormat());
	}

	public ImportFormatInformation getDataFormat() {
		return dataFormat;
	}

	private static MRecordReader createRecordReader(InputStream inputStream, MFileFormat mformat, ImportFormatInformation dataFormat) throws IOException {
		// One byte is read to test for emptiness, and mark plus reset put it back so the real
		// reader sees the full stream; an empty stream gets an EmptyMRecordReader instead of a
		// format-specific reader.
		BufferedInputStream buff = new BufferedInputStream(inputStream); 
		buff.mark(1);
		int check;

		if ((check = buff.read()) < 0) {
			return new EmptyMRecordReader();
		}
		
		buff.reset();
		
		try {
			MRecordReader reader  = MFileFormatUtil.createRecordReader(buff, dataFormat.getFileFormat());
			// A null reader from the factory fails here with IllegalStateException, and a
			// MolFormatException from the factory is rethrown as IOException.
			Preconditions.checkState(reader != null, "Cannot determine record format!");
			LOG.debug("Recognized format: " + reader.getRecognizedFormat());

			// A null analyzed format skips this check; flag 128 on it makes the encapsulated
			// reader the one returned.
			if (mformat != null && mformat.isFlagSet(128L)) {
				reader = reader.getEncapsulatedReader();
			}
			
			return reader;
		} catch (MolFormatException e) {
			throw new IOException("Exception during instantiation of an MRecordReader!", e);
		}
	}
		
	/**
	 * Fragments are wrapped lazily as MOLECULE records whose string and byte accessors return
	 * null, and attribute calls read through to the original record, so every fragment of one
	 * input record reports the same attributes.
	 */
	private static Iterator<? extends ImportSourceRecord> getFragmentsIterator(Molecule molecule, final ImportSourceRecord originalRecord) {
		return Iterables.transform(Fragmenter.fragment(molecule), new Function<Molecule, ImportSourceRecord>() {
			@Override
			public ImportSourceRecord apply(final Molecule fragment) {
				return new ImportSourceRecord() {
					@Override
					public Set<String> getAttributeKeys() {
						return originalRecord.getAttributeKeys();
					}
					@Override
					public Object getAttribute(String key) {
						return originalRecord.getAttribute(key);
					}
					@Override
					public RecordType getType() {
						return RecordType.MOLECULE;
					}
					@Override
					public String getString() {
						return null;
					}
					@Override
					public Molecule getMolecule() {
						return fragment;
					}
					@Override
					public byte[] getByteArray() {
						return null;
					}					
				};
			}
		}).iterator();
	}
	
	@Override
	public void close() throws IOException {
		reader.close();
	}
	
	@Override
	public boolean hasNext() {
		return delegate.hasNext();
	}

	@Override
	public ImportSourceRecord next() {
		return delegate.next();
	}

	@Override
	public void remove() {
		delegate.remove();
	}
}
