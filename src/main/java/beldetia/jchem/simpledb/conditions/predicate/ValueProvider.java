/*
 * Supplies field values by name to composed field predicates.
 */
package beldetia.jchem.simpledb.conditions.predicate;

interface ValueProvider {

    Object getValue(String name);
}
