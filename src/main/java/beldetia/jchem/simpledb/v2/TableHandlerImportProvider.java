/*
 * Feeds a TableHandler's rows to the base class's import pipeline, read in pages of 300 with the
 * given filter and ordering, and exposes only user-sourced columns.
 */
package beldetia.jchem.simpledb.v2;

import beldetia.jchem.simpledb.conditions.simple.SimpleCondition;
import beldetia.jchem.simpledb.ordering.Order;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.FieldSource;
import beldetia.jchem.ws2common.dto.HeaderInfo;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class TableHandlerImportProvider extends AbstractImportMoleculeProvider {
	private static final int PAGE_SIZE = 300;

	private final TableHandler table;
	
	private final SimpleCondition filter;
	
	private final Order[] orderBy;
	
	/**
	 * orderBy may be empty and is passed to exportData exactly as given.
	 */
	public TableHandlerImportProvider(TableHandler table, SimpleCondition filter, Order... orderBy) {
		this.table = table;
		this.filter = filter;
		this.orderBy = orderBy;
	}
	
	@Override
	protected CloseableIterator<List<ChMolecule>> getData() {
		return table.exportData(PAGE_SIZE, filter, orderBy);
	}

	@Override
	protected Map<String, HeaderInfo> getDataColumnHeaders() {
		return Maps.filterValues(table.listHeaderInfos(), new Predicate<HeaderInfo>() {

			@Override
			public boolean apply(HeaderInfo input) {
				// Keeps headers that have no source or a DATABASE_USER source. Columns with any
				// other source are dropped both from the written data and from the advertised
				// headers.
				return input.getSource() == null || input.getSource().equals(FieldSource.DATABASE_USER);
			}
		});
	}
}
