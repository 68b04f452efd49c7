/*
 * Adapts an UpdatingImportProgress to the ImportMonitor interface by passing every monitor call
 * unchanged to the wrapped object, so it keeps no state of its own. It also acts as a progress
 * listener: when the task it listens to is cancelled, it calls cancelTask on the same delegate,
 * and the import loop then sees the cancellation through isCanceled.
 */
package beldetia.jchem.importer;

import beldetia.jchem.monitor.api.ProgressListener;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;

import java.util.List;

public class DelegatingImportMonitor implements ImportMonitor,ProgressListener<UpdatingImportProgress> {
	
	/**
	 * Set only by the constructor; every forwarded call goes to it.
	 */
	private UpdatingImportProgress delegate;
	
	
	
	public DelegatingImportMonitor(UpdatingImportProgress delegate) {
		this.delegate = delegate;
	}

	@Override
	public void beginTask(String name) {
		delegate.beginTask(name);		
	}

	@Override
	public void incFailed(int failedCount) {
		delegate.incFailed(failedCount);
	}

	@Override
	public void addException(int index, Exception e) {
		delegate.addException(index, e);
	}

	@Override
	public void duplicatedIds(List<Integer> duplicatedIds) {
		delegate.duplicatedIds(duplicatedIds);
	}

	@Override
	public void importedIds(List<Integer> importedIds) {
		delegate.importedIds(importedIds);
	}

	@Override
	public void cancelTask() {
		delegate.cancelTask();		
	}

	@Override
	public void finishTask() {
		delegate.finishTask();		
	}

	@Override
	public boolean isCanceled() {
		return delegate.isCanceled();
	}

	/**
	 * This method listen to cancel of the task by user, and it calls the {@link #cancelTask()} method 
	 * which communicate the user's cancellation to the processes.
	 * @param task
	 */
    public void onProgressChanged(TaskProgress<? extends UpdatingImportProgress> task) {
    	// Any progress change other than a cancellation is ignored.
    	if (task.isCancelled()) {
    		cancelTask();
    	}    	
    } 	
}
