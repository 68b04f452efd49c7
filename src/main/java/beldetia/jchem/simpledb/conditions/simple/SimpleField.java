/*
 * Field that records each operation as a FieldCondition instead of evaluating it. Every method
 * wraps this field, the matching Operator and the arguments, which builds a tree that can be
 * serialized and later replayed by FieldCondition.transformWith. Instances come from byName or
 * from newFactory, whose factory resolves the type through a TypeProvider.
 */
package beldetia.jchem.simpledb.conditions.simple;

import beldetia.jchem.simpledb.conditions.Field;
import beldetia.jchem.simpledb.conditions.FieldFactory;
import beldetia.jchem.simpledb.conditions.Operator;
import beldetia.jchem.ws2common.dto.MolSearchOptions;

import java.util.Collection;

@SuppressWarnings("WeakerAccess")
public class SimpleField<T> implements Field<T, SimpleCondition> {
    private final String fieldName;
    private final Class<T> fieldType;

    /**
     * The field prints as its bare name.
     */
    @Override public String toString() {
        return fieldName;
    }

    public static FieldFactory<SimpleCondition> newFactory(TypeProvider typeProvider) {
        return new AbstractTypedFieldFactory<SimpleCondition>(typeProvider) {
            @Override
            protected <T> Field<T, SimpleCondition> createField(String fieldName, Class<T> type) {
                // Delegates to byName with the type the TypeProvider resolved.
                return SimpleField.byName(fieldName, type);
            }
        };
    }

    public static <T> SimpleField<T> byName(String fieldName, Class<T> fieldType) {
        return new SimpleField<>(fieldName, fieldType);
    }

    SimpleField(String fieldName, Class<T> fieldType) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
    }

    @Override
    public String getName() {
        return fieldName;
    }

    @Override
    public Class<T> getType() {
        return fieldType;
    }

    @Override
    public SimpleCondition in(Collection<T> collection) {
        // The double cast passes the caller's collection itself as the operand list, so the
        // condition sees any later change to that collection.
        return new FieldCondition(this, Operator.in, (Collection<Object>)(Collection<?>)collection);
    }

    @Override
    public SimpleCondition notIn(Collection<T> collection) {
        return new FieldCondition(this, Operator.nin, (Collection<Object>)(Collection<?>)collection);
    }

    @Override
    public SimpleCondition isNull() {
        // Null checks are encoded as exists with a Boolean operand, false here and true for
        // isNotNull. FieldCondition decodes this pair back into isNull or isNotNull.
        return new FieldCondition(this, Operator.exists, false);
    }

    @Override
    public SimpleCondition isNotNull() {
        return new FieldCondition(this, Operator.exists, true);
    }

    @Override
    public SimpleCondition between(T value1, T value2) {
        // Both bounds are stored in order as two operands, lower first.
        return new FieldCondition(this, Operator.between, value1, value2);
    }

    @Override
    public SimpleCondition equal(T value) {
        return new FieldCondition(this, Operator.eq, value);
    }

    @Override
    public SimpleCondition equalIgnoreCase(String value) {
        return new FieldCondition(this, Operator.eqIc, value);
    }

    @Override
    public SimpleCondition lessThan(T value) {
        return new FieldCondition(this, Operator.lt, value);
    }

    @Override
    public SimpleCondition lessOrEqual(T value) {
        // Records le rather than lte, and greaterOrEqual records ge. FieldCondition treats both
        // spellings alike.
        return new FieldCondition(this, Operator.le, value);
    }

    @Override
    public SimpleCondition greaterThan(T value) {
        return new FieldCondition(this, Operator.gt, value);
    }

    @Override
    public SimpleCondition greaterOrEqual(T value) {
        return new FieldCondition(this, Operator.ge, value);
    }

    @Override
    public SimpleCondition startsWith(T value) {
        return new FieldCondition(this, Operator.startsWith, value);
    }

    @Override
    public SimpleCondition endsWith(T value) {
        return new FieldCondition(this, Operator.endsWith, value);
    }

    @Override
    public SimpleCondition contains(T value) {
        return new FieldCondition(this, Operator.contains, value);
    }

    @Override
    public SimpleCondition matches(MolSearchOptions searchOptions) {
        // The whole options object is stored as the single operand and serialized through Gson
        // like any other value.
        return new FieldCondition(this, Operator.JChemSearch, searchOptions);
    }
}
