/*
 * Streams molecules from a paged source supplied by a subclass into a MoleculeOutputStream. Only
 * the additional-data properties named in the subclass's column headers are kept, and an origId
 * property taken from each molecule's process-result row id is added. writeMolecules opens the
 * data, filters and writes each molecule, updates per-property statistics, reports progress and
 * closes the iterator in a finally block. getColumnHeaders returns the same headers plus an origId
 * header, so the added property is described as well.
 */
package beldetia.jchem.simpledb.v2;

import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.webservice2.util.importutil.DefaultTypeResolver;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.FieldSource;
import beldetia.jchem.ws2common.dto.FieldType;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.TypeResolver;

import com.google.common.base.Predicates;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public abstract class AbstractImportMoleculeProvider implements ImportMoleculeProvider {
	private static final String ORIG_ID_PROP = "origId";
	private static final TypeResolver TYPE_RESOLVER = new DefaultTypeResolver();
	
	protected abstract CloseableIterator<List<ChMolecule>> getData();
	
	protected abstract Map<String, HeaderInfo> getDataColumnHeaders();
	
	@Override
	public final PropertiesStatistics writeMolecules(MoleculeOutputStream out, ImportCallback callback) throws Exception {
		PropertiesStatistics stats = new PropertiesStatistics();
		CloseableIterator<List<ChMolecule>> data = getData();
		try {
			Map<String, HeaderInfo> dataColumns = getDataColumnHeaders();
			// The total from countAll is the denominator for the progress percentage.
			int size = data.countAll();
			int counter = 0;
			while (data.hasNext() && (callback == null || !callback.isCancelled())) {
				for (ChMolecule mol : data.next()) {
					if (callback != null && callback.isCancelled()) {
						break;
					}
					// The filtered view is copied into a mutable linked map, because a Guava
					// filterKeys view rejects a put of origId when the headers do not list it.
					Map<String, Object> newData = 
							Maps.newLinkedHashMap(Maps.filterKeys(mol.getAdditionalData(), 
									Predicates.in(dataColumns.keySet())));
					if (mol.getProcessResult() != null) {
						newData.put(ORIG_ID_PROP, mol.getProcessResult().getRowId());
					}
					
					for (Map.Entry<String, Object> entry : newData.entrySet()) {
						stats.update(entry.getKey(), entry.getValue(), TYPE_RESOLVER);
					}
					mol.setAdditionalData(newData);
					out.write(mol, null);
					out.flush();
					if (callback != null) {
						// The post-increment reports the count before this molecule is counted.
						// With size 200, the first molecule reports 0 and the 51st reports 50 /
						// 200 * 100 = 25.0.
						callback.setProgress((double) counter++ / size * 100.0);
					}
				}
			}			
		} finally {
			data.close();
		}
		return stats;
	}

	@Override
	public final Map<String, HeaderInfo> getColumnHeaders() {
		Map<String, HeaderInfo> headers = Maps.newLinkedHashMap(getDataColumnHeaders());
		HeaderInfo origId = new HeaderInfo();
		origId.setName(ORIG_ID_PROP);
		origId.setLabel("Original id");
		origId.setType(FieldType.ID);
		origId.setSource(FieldSource.DATABASE_JCHEM);
		// This replaces any subclass header that is also named origId.
		headers.put(ORIG_ID_PROP, origId);
		return headers;
	}
}
