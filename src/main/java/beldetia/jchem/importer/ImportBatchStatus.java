/*
 * Records the outcome of each record in one commit batch, one slot per record, for up to
 * commitInterval slots. A slot is successful when it holds a non-negative id with no exception, a
 * duplicate when it holds a negative id with no exception, and failed otherwise. The counts and id
 * arrays follow from these rules over the filled slots. Callers fill slots with addId or
 * addFailed, may attach an exception to the latest slot, and must call clear before reusing a full
 * buffer.
 */
package beldetia.jchem.importer;

import java.util.Arrays;

/**
 * This class collects the status of the records of one import batch.
 */
public class ImportBatchStatus {
	/** Number of records added to the batch */
	private int index = 0;
	private int commitInterval = 1;
	
	private int[] ids;
	private boolean[] inserted;

	private Exception[] exceptions;	

	
	public ImportBatchStatus() {
		this(1);
	}
	
	public ImportBatchStatus(int commitInterval) {
		this.commitInterval = commitInterval;
		this.ids = new int[commitInterval];				
		this.inserted = new boolean[commitInterval];
		Arrays.fill(this.inserted, false);
		this.exceptions = new Exception[commitInterval];
		Arrays.fill(this.exceptions, null);
	}

	public void clear() {
		index = 0;
		Arrays.fill(this.inserted, false);
		Arrays.fill(this.exceptions, null);
	}

	public boolean isEmpty() {
		return index == 0;
	}

	/**
	 * Throws once commitInterval slots are filled, so a full batch must be cleared first.
	 */
	public void addId(int id) {
		if (index < commitInterval) {
			ids[index] = id;
			inserted[index] = true;		
			index++;
		} else {
			throw new IllegalStateException("You must clear status buffer before add more elements than commitInterval !!!");
		}
	}

	/**
	 * The slot keeps the false inserted flag set by clear or by the constructor, which makes it
	 * count as failed.
	 */
	public void addFailed() {
		index++;
	}

	public boolean isFull() { 
		return index == commitInterval;
	}

	/**
	 * Attaches the exception to the most recent slot, which turns even an inserted id into a
	 * failure.
	 */
	public void attachException(Exception e) {
		if (index == 0) {
			throw new IllegalStateException("AddId or addFailed was never called!!!");
		} else {
			exceptions[index - 1] = e;
		}
	}

	public int getSuccessfulCount() {
		int successful = 0;
		for (int i = 0; i < index; i++) {
			if (isSuccessful(i)) {
				successful++;
			}
		}
		return successful;
	}

	private boolean isSuccessful(int i) {
		return inserted[i] && ids[i] >= 0 && exceptions[i] == null;
	}

	public int getDuplicateCount() {
		int duplicate = 0;
		for (int i = 0; i < index; i++) {
			if (isDuplicate(i)) {
				duplicate++;
			}
		}
		return duplicate;
	}

	private boolean isDuplicate(int i) {
		return inserted[i] && ids[i] < 0 && exceptions[i] == null;
	}

	public int getFailedCount() {
		int failed = 0;
		for (int i = 0; i < index; i++) {
			if (!isSuccessful(i) && !isDuplicate(i)) {
				failed++;
			}
		}
		return failed;
	}

	public int[] getImportedIds() {
		int[] successfulIds = new int[getSuccessfulCount()];
		
		int targetIndex = 0;
		
		for (int i = 0; i < index; i++) {
			if (isSuccessful(i)) {
				successfulIds[targetIndex++] = ids[i];
			}
		}
		
		return successfulIds;
	}

	public int[] getDuplicatedIds() {
		int[] duplicatedIds = new int[getDuplicateCount()];
		
		int targetIndex = 0;
		
		for (int i = 0; i < index; i++) {
			if (isDuplicate(i)) {
				// Duplicates are stored negated, so an id of -42 is reported as 42. For example,
				// slots holding 5, -7 and a failed record give imported [5], duplicated [7] and
				// one failure.
				duplicatedIds[targetIndex++] = -ids[i];
			}
		}
		
		return duplicatedIds;
	}

	public Exception[] getExceptions() {
		return exceptions;
	}

	public int getIndex() {
		return index;
	}

}
