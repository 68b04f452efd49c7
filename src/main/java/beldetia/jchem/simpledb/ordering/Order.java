/*
 * Holds one ordering term, a field and a direction, built only through by and never changed
 * afterwards; table queries and exports take these as their orderBy varargs.
 */
package beldetia.jchem.simpledb.ordering;

import beldetia.jchem.simpledb.conditions.Field;

/**
 * Orders rows by one field in one direction.
 */
public class Order {

    /**
     * Direction of the ordering.
     */
    public enum SortDirection {
        ASCENDING,
        DESCENDING
    }

    private final Field<?, ?> field;
    private final SortDirection sortDirection;

    private Order(Field<?, ?> field, SortDirection sortDirection) {
        this.field = field;
        this.sortDirection = sortDirection;
    }

    public static Order by(Field<?, ?> field, SortDirection sortDirection) {
        return new Order(field, sortDirection);
    }

    public Field<?, ?> getField() {
        return field;
    }

    public SortDirection getSortDirection() {
        return sortDirection;
    }
}
