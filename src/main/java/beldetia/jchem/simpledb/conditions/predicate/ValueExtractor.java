/*
 * Reads a named field value out of an item of type T.
 */
package beldetia.jchem.simpledb.conditions.predicate;

public interface ValueExtractor<T> {

    Object extract(T item, String name);
}
