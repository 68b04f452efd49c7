/*
 * Template factory. createField(name) looks up the field's type in the TypeProvider and passes the
 * name and type to the subclass hook, so a subclass only decides which Field class to build.
 */
package beldetia.jchem.simpledb.conditions.simple;

import beldetia.jchem.simpledb.conditions.Condition;
import beldetia.jchem.simpledb.conditions.Field;
import beldetia.jchem.simpledb.conditions.FieldFactory;

public abstract class AbstractTypedFieldFactory<C extends Condition<C>> implements FieldFactory<C> {
    private final TypeProvider typeProvider;

    public AbstractTypedFieldFactory(TypeProvider typeProvider) {
        this.typeProvider = typeProvider;
    }

    @Override
    public final Field<?, C> createField(String fieldName) {
        return createField(fieldName, typeProvider.getType(fieldName));
    }

    protected abstract <T> Field<T, C> createField(String fieldName, Class<T> type);
}
