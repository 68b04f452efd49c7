/*
 * Base for condition trees that can be serialized. It holds a required operator and implements
 * not, and and or by wrapping this condition in new AdvancedCondition nodes, so combining
 * conditions evaluates nothing. toString renders the JSON form through asJsonCondition(0), the
 * first operator prefix.
 */
package beldetia.jchem.simpledb.conditions.simple;

import beldetia.jchem.simpledb.conditions.Operator;

import com.google.common.base.Preconditions;
import com.google.gson.JsonElement;

abstract class AbstractSimpleCondition implements SimpleCondition {
    private final Operator operator;

    AbstractSimpleCondition(Operator operator) {
        // A null operator is rejected here, so every subclass can rely on getOperator being
        // non-null.
        Preconditions.checkArgument(operator != null, "Missing operator!");
        this.operator = operator;
    }

    protected final Operator getOperator() {
        return operator;
    }

    @Override
    public final SimpleCondition not() {
        return new AdvancedCondition(Operator.not, this);
    }

    @Override
    public final SimpleCondition and(SimpleCondition c) {
        return new AdvancedCondition(Operator.and,this, c);
    }

    @Override
    public final SimpleCondition or(SimpleCondition c) {
        return new AdvancedCondition(Operator.or, this, c);
    }

    @Override
    public final String toString() {
        return asJsonCondition().toString();
    }

    @Override
    public JsonElement asJsonCondition() {
        return asJsonCondition(0);
    }
}
