/*
 * Checks the in-memory table's row ids and duplicate filtering. Ids count up from 1 and are not
 * reused after a delete. With filtering on, an insert or update that matches a stored structure
 * returns the matching row's id negated. Molecules match by structure, not by text, while plain
 * values match by equality.
 */
package beldetia.jchem.simpledb.inmemory;

import beldetia.jchem.ws2base.dto.ChMolecule;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Row ids and duplicate filtering of the in-memory table.
 */
public class TableTest {

    @Test
    public void idsStartAtOneAndDuplicatesAreNegative() {
        Table<ChMolecule> table = new Table<>("t", true);
        assertEquals(1, table.insert(new ChMolecule("CCO", null)));
        assertEquals(2, table.insert(new ChMolecule("c1ccccc1", null)));
        // OCC is ethanol written another way, so it matches row 1 and gives -1.
        assertEquals(-1, table.insert(new ChMolecule("OCC", null)));
        assertEquals(2, table.size());

        // The new benzene form clashes with row 2, so the update returns -2.
        assertEquals(Integer.valueOf(-2), table.update(1, new ChMolecule("C1=CC=CC=C1", null)));
        assertEquals(Integer.valueOf(1), table.update(1, new ChMolecule("CCN", null)));
        // The old structure is free again, the new one is taken.
        assertEquals(3, table.insert(new ChMolecule("CCO", null)));
        assertEquals(-1, table.insert(new ChMolecule("NCC", null)));

        table.delete(2);
        // Row 2 was deleted, so benzene can be inserted again, but it gets the next id, 4, not 2.
        assertEquals(4, table.insert(new ChMolecule("c1ccccc1", null)));
        // Updating a missing row returns null.
        assertNull(table.update(99, new ChMolecule("CCCC", null)));
        // The missing row took no structure.
        assertEquals(5, table.insert(new ChMolecule("CCCC", null)));
    }

    @Test
    public void plainValuesAreDuplicatesByEquality() {
        Table<String> table = new Table<>("t", true);
        assertEquals(1, table.insert("ethanol"));
        assertEquals(-1, table.insert(new String("ethanol")));
    }

    @Test
    public void withoutFilteringDuplicatesAreStored() {
        // Without the flag, duplicate filtering is off.
        Table<ChMolecule> table = new Table<>("t");
        assertEquals(1, table.insert(new ChMolecule("CCO", null)));
        assertEquals(2, table.insert(new ChMolecule("CCO", null)));
    }
}
