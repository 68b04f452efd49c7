/*
 * Logical node in a condition tree, holding and, or or not plus its child conditions.
 * asJsonCondition writes one JSON object keyed by the prefixed operator: the value is an array of
 * children for and and or, and a single child for not. transformWith rebuilds the same tree as
 * another condition type, converting each child through the given FieldFactory.
 */
package beldetia.jchem.simpledb.conditions.simple;

import beldetia.jchem.simpledb.conditions.Condition;
import beldetia.jchem.simpledb.conditions.ConditionsParser;
import beldetia.jchem.simpledb.conditions.FieldFactory;
import beldetia.jchem.simpledb.conditions.Operator;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Iterator;

@SuppressWarnings("WeakerAccess")
public final class AdvancedCondition extends AbstractSimpleCondition {
    /**
     * Copied into a new list at construction. For not, only the first element is read.
     */
    private final Collection<SimpleCondition> conditions;

    public AdvancedCondition(Operator operator, SimpleCondition... conditions) {
        super(operator);
        // Field operators such as eq are refused here because they belong in FieldCondition.
        Preconditions.checkArgument(operator.isAdvanced(), "Invalid advanced operator: %s!", operator);
        this.conditions = Lists.newArrayList(conditions);
    }

    @Override
    public JsonElement asJsonCondition(int operatorPrefixIndex) {
        JsonObject advancedCondition = new JsonObject();
        switch (getOperator()) {
            case and:
            case or:
                JsonArray conditions = new JsonArray();
                for (SimpleCondition condition : this.conditions) {
                    // Each child is serialized with asJsonCondition(), which is prefix index 0,
                    // whatever index this node received. For example, and over two field
                    // conditions becomes one key holding a two-element array of their objects.
                    conditions.add(condition.asJsonCondition());
                }
                advancedCondition.add(ConditionsParser.OPERATOR_PREFIXES.get(operatorPrefixIndex)  + getOperator(),
                        conditions);
                break;

            case not:
                advancedCondition.add(ConditionsParser.OPERATOR_PREFIXES.get(operatorPrefixIndex)  + getOperator(),
                        this.conditions.iterator().next().asJsonCondition());
                break;

            default:
                throw new IllegalStateException("Illegal operator for advanced condition: " + getOperator());
        }
        return advancedCondition;
    }

    @Override
    public <C extends Condition<C>> C transformWith(FieldFactory<C> fieldFactory) {
        Iterator<SimpleCondition> conditions = this.conditions.iterator();
        switch (getOperator()) {
            case and:
            case or:
                // Every condition is combined, in order.
                return ConditionsParser.combine(Iterables.<SimpleCondition, C>transform(this.conditions, condition -> condition.transformWith(fieldFactory)), getOperator());
            case not:
                // Converts the first child first and only then negates the converted result.
                return conditions.next().transformWith(fieldFactory).not();
            default:
                throw new IllegalStateException("Illegal operator for advanced condition: " + getOperator());
        }
    }
}
