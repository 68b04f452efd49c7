/*
 * Leaf of a condition tree: one field, one field operator and its operands. asJsonCondition writes
 * the field name mapped to an object whose key is the prefixed operator. That object holds an
 * array for between, in and nin, and a single operand for every other operator. transformWith asks
 * a FieldFactory for the field by name and replays the operator as the matching Field method, so
 * the same condition can become, for example, a PredicateCondition.
 */
package beldetia.jchem.simpledb.conditions.simple;

import beldetia.jchem.simpledb.conditions.Condition;
import beldetia.jchem.simpledb.conditions.ConditionsParser;
import beldetia.jchem.simpledb.conditions.Field;
import beldetia.jchem.simpledb.conditions.FieldFactory;
import beldetia.jchem.simpledb.conditions.Operator;
import beldetia.jchem.ws2common.dto.MolSearchOptions;

import com.beldetia.connect.common.jersey.GsonJsonProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Iterator;

@SuppressWarnings("WeakerAccess")
public final class FieldCondition extends AbstractSimpleCondition {
    /**
     * Shared Gson instance that turns each operand into a JSON tree.
     */
    private static final Gson GSON = GsonJsonProvider.getGson();
    private final SimpleField<?> field;
    private final Collection<Object> operands;

    public FieldCondition(SimpleField<?> field, Operator operator, Object... operands) {
        // The varargs operands are wrapped in a new list before the main constructor stores it.
        this(field, operator, Lists.<Object>newArrayList(operands));
    }

    public FieldCondition(SimpleField<?> field, Operator operator, Collection<Object> operands) {
        super(operator);
        // Logical operators such as and are refused here because they belong in AdvancedCondition.
        Preconditions.checkArgument(operator.isFieldOperator(), "Invalid field operator: %s!", operator);
        this.field = field;
        // The collection is stored as given, so it is shared with the caller.
        this.operands = operands;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public JsonElement asJsonCondition(int operatorPrefixIndex) {
        JsonElement operandJson;
        switch (getOperator()) {
            case between:
            case in:
            case nin:
                JsonArray operandsArray = new JsonArray();
                // A null operand collection yields an empty JSON array for the list operators.
                if (operands != null) {
                    for (Object operand : operands) {
                        operandsArray.add(GSON.toJsonTree(operand));
                    }
                }
                operandJson = operandsArray;
                break;

            case contains:
            case endsWith:
            case eq:
            case eqIc:
            case exists:
            case ge:
            case gte:
            case gt:
            case le:
            case lte:
            case lt:
            case startsWith:
            case JChemSearch:
                // Single-operand operators require exactly one operand. For example, eq with
                // operands [5] on field age writes age mapped to an object whose prefixed-eq key
                // holds 5.
                Preconditions.checkState(operands.size() == 1,
                        "Single operand must be defined for operator '%s' on field: %s!", getOperator(), field.getName());
                operandJson = GSON.toJsonTree(operands.iterator().next());
                break;
            default:
                throw new IllegalStateException("Illegal operator for field condition: " + getOperator());
        }

        JsonObject fieldCondition = new JsonObject();
        JsonObject operatorAndOperands = new JsonObject();
        operatorAndOperands.add(ConditionsParser.OPERATOR_PREFIXES.get(operatorPrefixIndex)  + getOperator(), operandJson);
        fieldCondition.add(field.getName(), operatorAndOperands);
        return fieldCondition;
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @Override
    public <C extends Condition<C>> C transformWith(FieldFactory<C> fieldFactory) {
        // The field is rebuilt by name through the factory, so its type comes from that factory's
        // TypeProvider rather than from the stored SimpleField. The cast to Object lets the
        // untyped stored operands be passed to the typed Field methods.
        Field<?, C> origField = fieldFactory.createField(field.getName());
        Field<Object, C> field = (Field<Object, C>)origField;
        Iterator<Object> operands = this.operands.iterator();

        switch (getOperator()) {
            case between:
                // The first two operands are read in order as the lower bound and then the upper
                // bound.
                return field.between(operands.next(), operands.next());
            case in:
                return field.in(this.operands);
            case nin:
                return field.notIn(this.operands);
            case contains:
                return field.contains(operands.next());
            case endsWith:
                return field.endsWith(operands.next());
            case eq:
                return field.equal(operands.next());
            case eqIc:
                // The operand is converted with toString, so a non-string operand is compared
                // through its text form.
                return field.equalIgnoreCase(operands.next().toString());
            case exists:
                // The operand must be a Boolean: true maps to isNotNull and false to isNull, which
                // mirrors how SimpleField encodes them.
                if ((Boolean) operands.next()) {
                    return field.isNotNull();
                } else {
                    return field.isNull();
                }
            case ge:
            // ge and gte are treated as the same operator, as are le and lte.
            case gte:
                return field.greaterOrEqual(operands.next());
            case gt:
                return field.greaterThan(operands.next());
            case le:
            case lte:
                return field.lessOrEqual(operands.next());
            case lt:
                return field.lessThan(operands.next());
            case startsWith:
                return field.startsWith(operands.next());
            case JChemSearch:
                // The sole operand is cast to the search options that the Field's matches method
                // expects.
                return field.matches((MolSearchOptions)operands.next());

            default:
                throw new IllegalStateException("Illegal operator for field condition: " + getOperator());
        }
    }
}
