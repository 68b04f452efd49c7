/*
 * Default helper used when none is given. It adds no columns and only logs each hook call at debug
 * level.
 */
package beldetia.jchem.importer;

import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.importer.source.ImportSourceRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NullImportPropertyHelper implements ImportPropertyHelper {
	private static final Logger LOG = LoggerFactory.getLogger(NullImportPropertyHelper.class);

	@Override
	public String getAdditionalColumnsString() {
		LOG.debug("getInitString called");
		// The pool passes this null, not an empty list, to each new update handler as its
		// additional columns.
		return null;
	}

	@Override
	public void preExecution(UpdateHandler uh, ImportSourceRecord rec) {
		LOG.debug("preExecution is called");
	}

	@Override
	public void postExecution(UpdateHandler uh, ImportSourceRecord rec, int id) {
		LOG.debug("postExecution is called");
	}

}
