/*
 * Lets callers add extra columns to each insert: the column list is fixed up front, and hooks run
 * before and after each record's insert.
 */
package beldetia.jchem.importer;

import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.importer.source.ImportSourceRecord;

import java.sql.SQLException;

public interface ImportPropertyHelper {
	String getAdditionalColumnsString();
	void preExecution(UpdateHandler uh, ImportSourceRecord rec) throws SQLException;
	void postExecution(UpdateHandler uh, ImportSourceRecord rec, int id) throws SQLException;

}
