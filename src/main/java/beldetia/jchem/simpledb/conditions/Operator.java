/*
 * Constant names are the operator syntax itself: ConditionsParser matches them exactly with
 * valueOf after stripping the prefix, so renaming a constant breaks existing inputs.
 */
package beldetia.jchem.simpledb.conditions;

import java.util.EnumSet;

public enum Operator {

    // advanced operators

    and, or, not,

    // field operators

    in, nin, exists,

    between,

    eq, eqIc,

    lt, le, lte, gt, ge, gte,

    startsWith, endsWith, contains,
    
    JChemSearch;

    private static final EnumSet<Operator> ADVANCED_OPERATORS = EnumSet.of(and, or, not);

    /**
     * Together with ADVANCED_OPERATORS this covers every constant exactly once, so isAdvanced and
     * isFieldOperator are mutually exclusive.
     */
    private static final EnumSet<Operator> FIELD_OPERATORS = EnumSet.of(between, in, nin, eq, eqIc, lt, lte, le, gt, gte, ge, exists, contains, startsWith, endsWith, JChemSearch);

    public boolean isAdvanced() {
        return ADVANCED_OPERATORS.contains(this);
    }

    public boolean isFieldOperator() {
        return FIELD_OPERATORS.contains(this);
    }

}
