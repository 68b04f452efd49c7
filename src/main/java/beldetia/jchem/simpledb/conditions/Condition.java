package beldetia.jchem.simpledb.conditions;

/**
 * A condition that can be negated and combined with another condition of the same kind. Each
 * call answers a new condition.
 */
public interface Condition<C extends Condition<C>> {

    C not();

    /**
     * C is the implementing type, so only conditions of one kind combine.
     */
    C and(C c);

    C or(C c);
}
