/*
 * Wraps a Guava predicate over a ValueProvider, which hands out field values by name, so
 * conditions can be combined with not, and and or before they are bound to any item type. Each
 * combinator returns a new instance and leaves the original unchanged.
 * getPredicate(ValueExtractor) then adapts the finished predicate to concrete items.
 */
package beldetia.jchem.simpledb.conditions.predicate;

import beldetia.jchem.simpledb.conditions.Condition;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

@SuppressWarnings("WeakerAccess")
public final class PredicateCondition implements Condition<PredicateCondition> {
    private final Predicate<ValueProvider> predicate;

    /**
     * Package-private so that and and or can reach the raw predicate of the other operand.
     */
    Predicate<ValueProvider> getPredicate() {
        return predicate;
    }

    public <T> Predicate<T> getPredicate(ValueExtractor<T> valueExtractor) {
        // Each item is wrapped in a fresh ValueProvider that forwards every name lookup to the
        // extractor for that item. Field predicates composed in PredicateField therefore read
        // their values straight from the item.
        return Predicates.compose(predicate, (Function<T, ValueProvider>) t -> new ValueProvider() {
            @Override
            public Object getValue(String name) {
                return valueExtractor.extract(t, name);
            }
        });
    }

    public PredicateCondition(Predicate<ValueProvider> predicate) {
        this.predicate = predicate;
    }

    @Override
    public PredicateCondition not() {
        return new PredicateCondition(Predicates.not(predicate));
    }

    @Override
    public PredicateCondition and(PredicateCondition c) {
        Predicate<ValueProvider> predicate = Predicates.and(this.predicate, c.getPredicate());
        return new PredicateCondition(predicate);
    }

    @Override
    public PredicateCondition or(PredicateCondition c) {
        Predicate<ValueProvider> predicate = Predicates.or(this.predicate, c.getPredicate());
        return new PredicateCondition(predicate);
    }
}
