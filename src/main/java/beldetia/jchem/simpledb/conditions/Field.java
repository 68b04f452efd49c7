/*
 * Builds conditions of type C on one named field for ConditionsParser. getType tells the parser
 * which Java type to deserialize operands into, and a null type makes typed operators fail in the
 * parser's checkState.
 */
package beldetia.jchem.simpledb.conditions;

import beldetia.jchem.ws2common.dto.MolSearchOptions;

import java.util.Collection;

public interface Field<T, C extends Condition<C>> {

    public String getName();

    public Class<T> getType();

    public C in(Collection<T> operands);

    public C notIn(Collection<T> operands);

    public C isNull();

    public C isNotNull();

    public C between(T minValue, T maxValue);

    public C equal(T operand);

    public C equalIgnoreCase(String operand);

    public C lessThan(T operand);

    public C lessOrEqual(T operand);

    public C greaterThan(T operand);

    public C greaterOrEqual(T operand);

    public C startsWith(T operand);

    public C endsWith(T operand);

    public C contains(T operand);
    
    public C matches(MolSearchOptions searchOptions);  

}
