package beldetia.jchem.importer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Collects import results in memory; the id lists are synchronized, while state, failed and
 * exceptions are plain fields.
 */
public class ImportProgressMonitor implements ImportMonitor {	
	public enum ProgressState { CREATED, STARTED, FINISHED, CANCELED };
	
	private ProgressState state = ProgressState.CREATED;
	 	
	private Map<Integer, Exception> exceptions = Maps.newHashMap(); 	
	
	private int failed = 0;
	private String taskName = null;
	/**
	 * Synchronized lists, so batches may be added concurrently, but iterating them still needs
	 * external locking on the list.
	 */
	private List<Integer> importIds = Collections.synchronizedList(Lists.<Integer>newArrayList());
	private List<Integer> duplicatedIds = Collections.synchronizedList(Lists.<Integer>newArrayList());	
	
	/**
	 * Begins the task with the given name.
	 * @param name
	 */
	@Override
	public void beginTask(String name) {		
		this.taskName = name;
		this.state = ProgressState.STARTED;
	}

	@Override
	public void finishTask() {
		this.state = ProgressState.FINISHED;		
	}
	
	/**
	 * True only after cancelTask; finishTask afterwards moves the state to FINISHED and this turns
	 * false.
	 */
	@Override
	public boolean isCanceled() {
		if (state == ProgressState.CANCELED) return true;
		return false;
	}

	@Override
	public void cancelTask() {
		state = ProgressState.CANCELED;				
	}
	
	public void setTaskName(String name) {
		this.taskName = name;	
	}
	
	@Override
	public void incFailed(int failedCount) {
		this.failed += failedCount;		
	}
	
	@Override
	public void duplicatedIds(List<Integer> duplicatedIds) {
		this.duplicatedIds.addAll(duplicatedIds);		
	}

	@Override
	public void importedIds(List<Integer> importedIds) {
		this.importIds.addAll(importedIds);		
	}

	public String getTaskName() {
		return this.taskName;	
	}
	
	/**
	 * Returns the complete work done in the task
	 */
	public int getWork() {
		// Total records processed: imported plus duplicate ids plus failed count.
		return getImported().size() + getDuplicated().size() + this.failed;
	}

	/**
	 * Returns the number of failed records
	 * @return
	 */
	public int getFailed() {
		return failed;
	}

	/**
	 * Returns the ids of the duplicated records
	 * @return
	 */
	public List<Integer> getDuplicated() {
		return duplicatedIds;
	}
	
	/**
	 * Returns the ids of successfully imported records
	 * @return
	 */
	public List<Integer> getImported() {
		return importIds;
	}

	/**
	 * Returns the state of the task;
	 * @return
	 */
	public ProgressState getState() {
		return state;
	}

	@Override
	public void addException(int index, Exception exception) {
		// A later exception reported with the same index replaces the earlier one.
		this.exceptions.put(index, exception);
	}
	
	
}
