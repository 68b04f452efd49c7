/*
 * Default no-op monitor used when no other is set; every call is discarded.
 */
package beldetia.jchem.importer;

import java.util.List;

class NullImportMonitor implements ImportMonitor {
	
	@Override
	public void beginTask(String name) {
		
	}

	@Override
	public void incFailed(int failedCount) {

	}

	@Override
	public void addException(int index, Exception e) {

	}

	@Override
	public void duplicatedIds(List<Integer> duplicatedIds) {

	}

	@Override
	public void importedIds(List<Integer> importedIds) {

	}

	@Override
	public void cancelTask() {

	}

	@Override
	public void finishTask() {

	}

	@Override
	public boolean isCanceled() {
		// Never reports cancellation, so this monitor never stops the import loop.
		return false;
	}	
	
}
