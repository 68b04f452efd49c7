/*
 * Maps record attributes to extra table columns. The map's values name the columns and its keys
 * name the attributes that fill them. postExecution does nothing.
 */
package beldetia.jchem.importer;

import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.importer.source.ImportSourceRecord;

import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleImportPropertyHelper implements ImportPropertyHelper {
	private Map<String, String> propertyToColumnMapping;
	private static final Logger LOG = LoggerFactory.getLogger(SimpleImportPropertyHelper.class);

	
	
	public SimpleImportPropertyHelper(Map<String, String> propertyToColumnMapping) {
		this.propertyToColumnMapping = propertyToColumnMapping;
	}

	@Override
	public String getAdditionalColumnsString() {
		StringBuilder buff = new StringBuilder();
		boolean first = true;		
		// Column names are joined with a comma and a space; an empty map gives an empty string.
		for (Map.Entry<String, String> entry : propertyToColumnMapping.entrySet()) {
			if (!first) {
				buff.append(", ");
			}
			buff.append(entry.getValue());
			first = false;
		}		
		return buff.toString();
	}

	@Override
	public void preExecution(UpdateHandler uh, ImportSourceRecord rec)
			throws SQLException {
		// Positions start at 1 and follow the map's iteration order, matching the column list. For
		// {MW->mw_col, NAME->name_col}, position 1 gets the MW attribute and position 2 the NAME
		// attribute.
		int index = 1;
		for (Map.Entry<String, String> entry : propertyToColumnMapping.entrySet()) {
			uh.setValueForAdditionalColumn(index, rec.getAttribute(entry.getKey()));
			index++;
		}		
	}

	@Override
	public void postExecution(UpdateHandler uh, ImportSourceRecord rec, int id)
			throws SQLException {
		
	}

}
