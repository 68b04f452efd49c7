package beldetia.jchem.importer;

import java.util.List;

/**
 * Receives batch results from the importer; ids are reported only for batches that were reported
 * as finished.
 */
public interface ImportMonitor {
	/**
	 * 	Begins a new task with name
	 * @param name
	 */
	void beginTask(String name);
	
	/**
	 * Increases the number of failed records with the given number of failed records
	 * @param failedCount
	 */
	void incFailed(int failedCount);
	
	/**
	 * Adds the exception with an index to the task
	 * @param index
	 * @param e
	 */	
	void addException(int index, Exception e);
	
	/**
	 * Add duplicated ids
	 * @param duplicatedIds
	 */
	void duplicatedIds(List<Integer> duplicatedIds);
	
	/**
	 * Add imported ids
	 * @param importedIds
	 */
	void importedIds(List<Integer> importedIds);	
	
	/**
	 * Cancels the task
	 */
	void cancelTask();

	/**
	 * Finishes the task 
	 */
	void finishTask();

	/**
	 * Checks whether the task has been canceled.
	 * @return true if task is canceled, false otherwise
	 */
	boolean isCanceled();
}
