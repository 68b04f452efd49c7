/*
 * Turns an import source into ChMolecule objects, copying each record's structure according to its
 * type and its attributes into the molecule's additional data. Every attribute value passes
 * through one properties statistics object, which updates and may convert it using a single shared
 * type resolver, so the statistics cover all molecules iterated so far. The stream, file and
 * resource constructors all build a format-analyzing record-reader source with fragmentation off.
 * Closing closes the underlying source.
 */
package beldetia.jchem.importer.source;

import beldetia.jchem.webservice2.util.importutil.AsyncPropertiesStatistics;
import beldetia.jchem.webservice2.util.importutil.DefaultTypeResolver;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.TypeResolver;

import com.google.common.collect.AbstractIterator;
import com.google.common.io.Resources;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

public class ChMoleculeIterator extends AbstractIterator<ChMolecule> implements Closeable {
	
	private final ImportSource importSource;
	private static final TypeResolver TYPE_RESOLVER = new DefaultTypeResolver();
		
	private final PropertiesStatistics propertiesStatistics;

	public PropertiesStatistics getPropertiesStatistics() {
		return propertiesStatistics;
	}

	/**
	 * The name is resolved on the classpath through Guava Resources, which throws
	 * IllegalArgumentException when the resource is not found.
	 */
	public ChMoleculeIterator(String classPathResource, ExecutorService executor) throws IOException, InterruptedException {
		this(Resources.getResource(classPathResource).openStream(), false, executor);
	}

	public ChMoleculeIterator(File file, ExecutorService executor) throws IOException, InterruptedException {
		this(new FileInputStream(file), false, executor);
	}

	public ChMoleculeIterator(InputStream inputStream, ExecutorService executor) throws IOException, InterruptedException {
		this(inputStream, false, executor);
	}

	public ChMoleculeIterator(InputStream inputStream, boolean considerFragmentation, ExecutorService executor) throws IOException, InterruptedException {
		// Passes 10240 as the look-ahead buffer size used for format analysis.
		this(new MRecordReaderImportSource(inputStream, Integer.valueOf(10240), considerFragmentation, executor), executor);
	}
	
	public ChMoleculeIterator(ImportSource importSource, ExecutorService executor) throws IOException {
		this.importSource = importSource;
		// A null executor selects the plain PropertiesStatistics; any other executor selects
		// AsyncPropertiesStatistics bound to it.
		this.propertiesStatistics = executor == null ? new PropertiesStatistics() : new AsyncPropertiesStatistics(executor);
	}
	
	@Override protected ChMolecule computeNext() {
		if (!importSource.hasNext()) return endOfData();
		try {
			ImportSourceRecord record = importSource.next();
			ChMolecule molecule = null;
			
			switch (record.getType()) {
				case BINARY:
					molecule = new ChMolecule(record.getByteArray(), null);
					break;
				case MOLECULE:
					molecule = new ChMolecule(record.getMolecule());
					break;
				case STRING:
					molecule = new ChMolecule(record.getString(), null);
					break;
				default:
					throw new IllegalStateException("Unhandled enum value: " + record.getType());
			}
			
			for (String attributeKey : record.getAttributeKeys()) {
				Object value = record.getAttribute(attributeKey);
				// The value stored is the one returned by updateAndGet, not the raw attribute, so
				// any conversion by the resolver reaches the molecule.
				value = propertiesStatistics.updateAndGet(attributeKey, value, TYPE_RESOLVER);
				molecule.getAdditionalData().put(attributeKey, value);
			}
			return molecule;
		} catch (Exception e) {
			// computeNext cannot throw checked exceptions, so any failure, including the
			// unhandled-type case above, is rethrown as IllegalStateException keeping the message
			// and cause.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public void close() throws IOException {
		importSource.close();
	}
}
