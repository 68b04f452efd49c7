/*
 * Builds PredicateCondition instances that test one named field. Every operator goes through
 * getCondition, which composes the operator's Guava predicate with a function that looks up this
 * field's value in the ValueProvider. Ordering comparisons use natural order with nulls last, and
 * text operators ignore case. The structure match runs a standardized molecule search against the
 * molecule held in the field. newFactory resolves each field's type through a TypeProvider before
 * the field is built.
 */
package beldetia.jchem.simpledb.conditions.predicate;

import beldetia.jchem.simpledb.conditions.Field;
import beldetia.jchem.simpledb.conditions.FieldFactory;
import beldetia.jchem.simpledb.conditions.simple.AbstractTypedFieldFactory;
import beldetia.jchem.simpledb.conditions.simple.TypeProvider;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.util.PredicatesExt;
import beldetia.jchem.ws2chapi.util.JChemSearchOptionsConverter;
import beldetia.jchem.ws2common.dto.MolSearchOptions;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.StandardizedMolSearch;
import beldetia.struc.Molecule;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.Collection;

@SuppressWarnings("WeakerAccess")
public final class PredicateField<T extends Comparable<T>> implements Field<T, PredicateCondition> {
    private final String name;
    private final Class<T> type;
    /**
     * Natural ordering that sorts null after every non-null value. It is handed to each of the
     * four comparison predicates.
     */
    private final Ordering<T> ordering = Ordering.natural().nullsLast();
    /**
     * When set, this is applied only to non-null values before the operator's predicate sees them.
     */
    private final Function<Comparable<?>, T> valueTransformer;


    private PredicateField(String name, Class<T> type) {
        this(name, type, null);
    }

    /**
     * The returned factory asks the TypeProvider for the field's type and builds a PredicateField
     * of that type.
     */
    public static FieldFactory<PredicateCondition> newFactory(TypeProvider typeProvider) {
        return new AbstractTypedFieldFactory<PredicateCondition>(typeProvider) {
            @Override
            protected <T> Field<T, PredicateCondition> createField(String fieldName, Class<T> type) {
                return new PredicateField(fieldName, type);
            }
        };
    }

    private PredicateField(String name, Class<T> type, Function<Comparable<?>, T> valueTransformer) {
        this.name = name;
        this.type = type;
        this.valueTransformer = valueTransformer;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @SuppressWarnings("unchecked")
    private PredicateCondition getCondition(final Predicate<?> predicate) {
        // The unchecked cast lets one helper accept predicates over String, ChMolecule or T alike.
        // The composed function fetches the value under this field's name. It applies
        // valueTransformer only when both the value and the transformer are non-null, so a null
        // value reaches the predicate unchanged.
        return new PredicateCondition(Predicates.compose((Predicate<Object>) predicate, valueProvider -> {
            Object value = valueProvider.getValue(name);

            if (value != null && valueTransformer != null) {
                //noinspection unchecked
                return valueTransformer.apply((Comparable)value);
            } else {
                return value;
            }
        }));
    }

    @Override
    public PredicateCondition in(Collection<T> collection) {
        return getCondition(Predicates.in(collection));
    }

    @Override
    public PredicateCondition notIn(Collection<T> collection) {
        // Built as the negation of in, so a value passes whenever the in predicate rejects it.
        return getCondition(Predicates.in(collection)).not();
    }

    @Override
    public PredicateCondition between(T value1, T value2) {
        // Inclusive at both ends: between(2, 5) becomes greaterOrEqual(2) and lessOrEqual(5). It
        // accepts 2 and 5 and rejects 6.
        return greaterOrEqual(value1).and(lessOrEqual(value2));
    }

    @Override
    public PredicateCondition equal(T value) {
        return getCondition(Predicates.equalTo(value));
    }

    @Override
    public PredicateCondition equalIgnoreCase(String value) {
        // Compares the looked-up value with the given string, ignoring case through the class
        // constant.
        Predicate<String> predicate = PredicatesExt.equal(value, IGNORECASE_FOR_TEXTS);
        return getCondition(predicate);
    }

    @Override
    public PredicateCondition lessThan(T value) {
        return getCondition(PredicatesExt.<T>lessThan(value, ordering));
    }

    @Override
    public PredicateCondition lessOrEqual(T value) {
        return getCondition(PredicatesExt.<T>lessOrEqual(value, ordering));
    }

    @Override
    public PredicateCondition greaterThan(T value) {
        return getCondition(PredicatesExt.<T>greaterThan(value, ordering));
    }

    @Override
    public PredicateCondition greaterOrEqual(T value) {
        return getCondition(PredicatesExt.<T>greaterOrEqual(value, ordering));
    }

    @Override
    public PredicateCondition startsWith(T value) {
        // Text operators are accepted only for String-typed fields, and any other type fails when
        // the condition is built rather than when it is evaluated. Both the query and the field
        // value pass through asString, so a null field value is tested as the empty string: for a
        // query of "ab", startsWith tests "" and fails.
        if (String.class.isAssignableFrom(type)) {
            return getCondition(Predicates.compose(PredicatesExt.startsWith(asString(value), IGNORECASE_FOR_TEXTS), asString));
        } else {
            throw new IllegalArgumentException("StartsWith() is not supported by field: " + getName());
        }
    }

    @Override
    public PredicateCondition endsWith(T value) {
        if (String.class.isAssignableFrom(type)) {
            return getCondition(Predicates.compose(PredicatesExt.endsWith(asString(value), IGNORECASE_FOR_TEXTS), asString));
        } else {
            throw new IllegalArgumentException("EndsWith() is not supported by field: " + getName());
        }
    }

    @Override
    public PredicateCondition contains(T value) {
        if (String.class.isAssignableFrom(type)) {
            return getCondition(Predicates.compose(PredicatesExt.contains(asString(value), IGNORECASE_FOR_TEXTS), asString));
        } else {
            throw new IllegalArgumentException("Contains() is not supported by field: " + getName());
        }
    }

    /**
     * Function form of asString for Predicates.compose. Null becomes the empty string, and other
     * non-strings use toString.
     */
    private final Function<Comparable<?>, String> asString = PredicateField::asString;

    private static String asString(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof String) {
            return (String) value;
        } else {
            return value.toString();
        }
    }

    @Override
    public PredicateCondition isNull() {
        // Tests the looked-up value itself, so isNotNull needs nothing more than the negation of
        // this.
        return getCondition(Predicates.isNull());
    }

    @Override
    public PredicateCondition isNotNull() {
        return isNull().not();
    }

    @Override
    public PredicateCondition matches(MolSearchOptions searchOptions) {
        // The options are converted, and the searcher and query are configured, once per
        // condition. That single searcher is reused for every evaluation, and only its target is
        // reset each time.
        JChemSearchOptions basicJChemSearchOptions = JChemSearchOptionsConverter.getBasicJChemSearchOptions(searchOptions);

        final StandardizedMolSearch searcher = new StandardizedMolSearch();
        searcher.setQuery(searchOptions.getQueryStructure());
        searcher.setSearchOptions(basicJChemSearchOptions);

        // The field value is treated as a ChMolecule, and an item matches when findNext returns a
        // hit. SearchException is rethrown unchecked because a Guava predicate cannot throw
        // checked exceptions.
        return getCondition((Predicate<ChMolecule>) mol -> {
            Molecule molecule = mol.getMolecule();
            searcher.setTarget(molecule);
            try {
                return searcher.findNext() != null;
            } catch (SearchException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
    }

    /**
     * Makes every text operator in this class case-insensitive.
     */
    private static final boolean IGNORECASE_FOR_TEXTS = true;
}
