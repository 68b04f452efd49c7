/*
 * Reads ChMolecule objects from a Java object stream, writes them to a MoleculeOutputStream and
 * gathers their property statistics along the way. The statistics run on the given executor and
 * follow the property mapping's order, and the same mapping configures the type resolver used to
 * classify property values. The stream iterator is closed when writeMolecules ends, whether it
 * returns or throws, so the molecules can be read only once.
 */
package beldetia.jchem.webservice2.util.moleculeproviders;

import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.webservice2.util.importutil.AsyncPropertiesStatistics;
import beldetia.jchem.webservice2.util.importutil.DefaultTypeResolver;
import beldetia.jchem.webservice2.util.importutil.PropertyStatistics2HeaderInfo;
import beldetia.jchem.webservice2.util.objectstream.ChMoleculeObjectStream;
import beldetia.jchem.webservice2.util.objectstream.CloseableIterator;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.PropertyMapping;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.TypeResolver;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.ObjectInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class ObjectStreamMoleculeProvider implements ImportMoleculeProvider {

	private final TypeResolver typeResolver;
	private final CloseableIterator<ChMolecule> objectStreamIterator;
	private final PropertiesStatistics stats;


	public ObjectStreamMoleculeProvider(ObjectInputStream in, List<PropertyMapping> propertyMapping, ExecutorService executor) {
		objectStreamIterator = new ChMoleculeObjectStream(in);
		stats = new AsyncPropertiesStatistics(executor);
		if (propertyMapping != null) {
			stats.setOrderOfProperties(
					Lists.transform(propertyMapping,
							new Function<PropertyMapping, String>() {
								@Override
								public String apply(PropertyMapping input) {
									return input.getPropertyName();
								}
							}
					)
			);
		}
		typeResolver = new DefaultTypeResolver(propertyMapping);
	}

	/**
	 * The callback is not used, so no progress is reported and cancellation is not checked.
	 */
	@Override
	public PropertiesStatistics writeMolecules(MoleculeOutputStream out,
			ImportCallback callback) throws Exception {
		try {
			while (objectStreamIterator.hasNext()) {
				final ChMolecule molecule = objectStreamIterator.next();
				// Each molecule's properties go into stats before it is written, so the returned
				// stats object and getColumnHeaders both cover every molecule read.
				stats.updateAll(molecule.getAdditionalData(), typeResolver);
				out.write(molecule, null);
			}
			return stats;
		} finally {
			// Runs even when reading or writing throws, so the object stream is always closed.
			objectStreamIterator.close();
		}
	}

	@Override
	public Map<String, HeaderInfo> getColumnHeaders() {
		return PropertyStatistics2HeaderInfo.getHeaders(stats);
	}
}
