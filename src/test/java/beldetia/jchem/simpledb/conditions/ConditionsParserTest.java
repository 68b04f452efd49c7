/*
 * Parses JSON and simple condition strings into predicate conditions and lists which of four fixed
 * rows each condition selects. Rows are tested in order, so expected names follow that order. JSON
 * conditions use $-operators and can be nested under $or and $not. Simple conditions are
 * comma-separated field;operator;value entries, joined here with and. Malformed JSON must fail
 * with IllegalArgumentException.
 */
package beldetia.jchem.simpledb.conditions;

import beldetia.jchem.simpledb.conditions.predicate.PredicateCondition;
import beldetia.jchem.simpledb.conditions.predicate.PredicateField;
import beldetia.jchem.simpledb.conditions.simple.AdvancedCondition;
import beldetia.jchem.simpledb.conditions.simple.SimpleCondition;
import beldetia.jchem.simpledb.conditions.simple.SimpleField;
import beldetia.jchem.simpledb.conditions.simple.TypeProvider;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * JSON and simple conditions, evaluated over rows of name and mass.
 */
public class ConditionsParserTest {

    /**
     * The last row holds a null mass, so each operator is also tried against a missing value.
     */
    private static final List<Map<String, Object>> ROWS = ImmutableList.of(
            row("methane", 16.04), row("ethanol", 46.07), row("benzene", 78.11), row("unknown", null));

    private static Map<String, Object> row(String name, Double mass) {
        Map<String, Object> row = new HashMap<>();
        row.put("name", name);
        row.put("mass", mass);
        return row;
    }

    /**
     * Mass values are read as Double and all other fields as String, so "20" in a condition
     * compares numerically.
     */
    private static final TypeProvider TYPES = field -> "mass".equals(field) ? Double.class : String.class;

    private final ConditionsParser<PredicateCondition> parser = ConditionsParser.from(PredicateField.newFactory(TYPES));

    private static List<Object> names(PredicateCondition condition) {
        // Field values are read from a row with Map::get.
        Predicate<Map<String, Object>> predicate = condition.getPredicate(Map::get);
        List<Object> names = Lists.newArrayList();
        for (Map<String, Object> row : ROWS) {
            if (predicate.apply(row)) {
                names.add(row.get("name"));
            }
        }
        return names;
    }

    private List<Object> json(String conditions) {
        return names(parser.parseJsonConditions(conditions));
    }

    private List<Object> simple(String conditions) {
        // parseSimpleConditions yields one condition per entry, which are combined into a single
        // condition with and.
        return names(ConditionsParser.combine(parser.parseSimpleConditions(conditions), Operator.and));
    }

    @Test
    public void jsonConditionsCombine() {
        // Mass above 20 excludes methane, and "ET" still matches "ethanol", so startsWith ignores
        // case.
        assertEquals(ImmutableList.of("ethanol"), json("{\"mass\": {\"$gt\": 20}, \"name\": {\"$startsWith\": \"ET\"}}"));
        assertEquals(ImmutableList.of("methane", "benzene"),
                json("{\"$or\": [{\"mass\": {\"$lt\": 20}}, {\"name\": {\"$eqIc\": \"BENZENE\"}}]}"));
        // The row with a null mass is kept, since only the name is tested.
        assertEquals(ImmutableList.of("methane", "benzene", "unknown"), json("{\"$not\": {\"name\": {\"$eq\": \"ethanol\"}}}"));
        // Both bounds are inclusive: 46.07 and 78.11 each match.
        assertEquals(ImmutableList.of("ethanol", "benzene"), json("{\"mass\": {\"$between\": [46.07, 78.11]}}"));
        // A key whose value is null counts as not existing.
        assertEquals(ImmutableList.of("unknown"), json("{\"mass\": {\"$exists\": false}}"));
        assertEquals(ImmutableList.of("methane", "benzene"), json("{\"name\": {\"$in\": [\"methane\", \"benzene\"]}}"));
        // The row with a null mass still appears here, because $nin tests only the name.
        assertEquals(ImmutableList.of("ethanol", "unknown"), json("{\"name\": {\"$nin\": [\"methane\", \"benzene\"]}}"));
    }

    @Test
    public void simpleConditionsCombine() {
        assertEquals(ImmutableList.of("ethanol"), simple("mass;lt;50,name;endsWith;NOL"));
        // The two bounds are separated by '+': 16.04 and 46.07 lie within 10..50, while 78.11 does
        // not.
        assertEquals(ImmutableList.of("methane", "ethanol"), simple("mass;between;10+50"));
        assertEquals(ImmutableList.of("methane", "ethanol", "benzene"), simple("mass;exists;true"));
        // An entry without three parts is skipped.
        assertEquals(ImmutableList.of("benzene"), simple("mass;gt;50,mass;lt;100,broken"));
    }

    @Test
    public void transformsEveryChildCondition() {
        // Conditions are parsed with the SimpleField factory, wrapped under one and, then
        // converted to predicates by transformWith.
        List<SimpleCondition> three = ConditionsParser.from(SimpleField.newFactory(TYPES)).parseSimpleConditions("mass;lt;50,mass;gt;10,name;eq;ethanol");
        SimpleCondition all = new AdvancedCondition(Operator.and, three.toArray(new SimpleCondition[0]));
        // Only ethanol passes all three children, with 46.07 between 10 and 50 and an equal name.
        // Methane passes the mass tests but fails the name, so it shows that the name child was
        // converted too.
        assertEquals(ImmutableList.of("ethanol"), names(all.transformWith(PredicateField.newFactory(TYPES))));
    }

    @Test
    public void rejectsMalformedConditions() {
        // Each key is a malformed input: an unknown operator, a field nested under a field,
        // $between with one bound, and $and given an object instead of an array.
        for (String conditions : ImmutableMap.of(
                "{\"mass\": {\"$near\": 5}}", "",
                "{\"mass\": {\"name\": {\"$eq\": 5}}}", "",
                "{\"mass\": {\"$between\": [1]}}", "",
                "{\"$and\": {\"mass\": {\"$eq\": 1}}}", "").keySet()) {
            try {
                parser.parseJsonConditions(conditions);
                fail("accepted " + conditions);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
