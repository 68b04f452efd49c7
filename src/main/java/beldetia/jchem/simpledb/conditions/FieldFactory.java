package beldetia.jchem.simpledb.conditions;

/**
 * Creates the typed field of a column name, whose conditions are of type C.
 */
public interface FieldFactory<C extends Condition<C>> {

    /**
     * The field's conditions have the factory's type C, so they can be combined with each other.
     */
    Field<?, C> createField(String fieldName);
}
