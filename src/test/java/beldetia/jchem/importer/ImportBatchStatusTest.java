/*
 * Checks how a batch status sorts its records by outcome and enforces its size. A positive id
 * counts as imported and a negative id as a duplicate, reported by its absolute value. An attached
 * exception marks the last added record as failed. A full or empty batch refuses further input
 * with IllegalStateException.
 */
package beldetia.jchem.importer;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Counting imported, duplicate and failed records of one batch.
 */
public class ImportBatchStatusTest {

    @Test
    public void countsRecordsByOutcome() {
        ImportBatchStatus status = new ImportBatchStatus(4);
        status.addId(7);
        status.addId(-3);
        status.addId(8);
        // The exception lands on record 8, so the successful count drops from 2 to 1 and 8 is
        // absent from the imported ids.
        status.attachException(new Exception("after insert"));
        status.addFailed();
        // Four records (7, -3, 8 and the failed one) reach the interval of 4.
        assertTrue(status.isFull());
        assertEquals(1, status.getSuccessfulCount());
        assertEquals(1, status.getDuplicateCount());
        assertEquals(2, status.getFailedCount());
        assertArrayEquals(new int[] {7}, status.getImportedIds());
        // The id -3 is reported as 3.
        assertArrayEquals(new int[] {3}, status.getDuplicatedIds());

        status.clear();
        assertTrue(status.isEmpty());
        status.addId(9);
        assertArrayEquals(new int[] {9}, status.getImportedIds());
        // The failure counts are reset by clear as well.
        assertEquals(0, status.getFailedCount());
    }

    @Test
    public void refusesMoreThanItsInterval() {
        ImportBatchStatus status = new ImportBatchStatus(1);
        try {
            // No record has been added yet, so there is nothing to mark as failed.
            status.attachException(new Exception());
            fail("nothing to attach to");
        } catch (IllegalStateException expected) {
        }
        status.addId(1);
        try {
            status.addId(2);
            fail("batch is full");
        } catch (IllegalStateException expected) {
        }
    }
}
