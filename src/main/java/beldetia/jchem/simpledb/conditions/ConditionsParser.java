/*
 * Parses JSON filter objects into conditions built by the Field objects a FieldFactory creates.
 * Keys are either field names or operator names prefixed with "$" or "_x0024_". parseConditions
 * walks an object recursively: a field key opens a nested block parsed with that field, and an
 * operator key inside that block becomes a leaf condition through getCondition. and, or and not
 * recurse into whole sub-objects, and sibling results are AND-ed by combine. Entries that yield no
 * condition go to an optional callback, and parseSimpleConditions reads a flat comma and semicolon
 * string format instead.
 */
package beldetia.jchem.simpledb.conditions;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import beldetia.jchem.ws2base.util.DataTypeUtils;
import beldetia.jchem.ws2common.dto.MolSearchOptions;

import com.beldetia.connect.common.jersey.GsonJsonProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses JSON conditions into a tree of {@link Condition} instances.  
 *  
 */
public final class ConditionsParser<C extends Condition<C>> {

    private static final Logger LOG = LoggerFactory.getLogger(ConditionsParser.class);

    /**
     * This Gson instance both parses raw JSON text and converts operands into field types, so
     * operand conversion follows whatever adapters it is configured with.
     */
    private static final Gson GSON = GsonJsonProvider.getGson();

    public static final List<String> OPERATOR_PREFIXES = ImmutableList.of("$", "_x0024_");

    public static final List<String> FIELD_PREFIXES = ImmutableList.of("_cxn_");

    private final FieldFactory<C> fieldFactory;

    private ConditionsParser(FieldFactory<C> fieldFactory) {
        this.fieldFactory = fieldFactory;
    }

    public static <C extends Condition<C>> ConditionsParser<C> from(FieldFactory<C> fieldFactory) {
        return new ConditionsParser<>(fieldFactory);
    }

    public C parseJsonConditions(String conditionsJson) {
        return parseJsonConditions(conditionsJson, null);
    }

    public C parseJsonConditions(String conditionsJson, UnhandledConditionCallback callback) {
        return parseJsonConditions(GSON.fromJson(conditionsJson, JsonElement.class), callback);
    }

    public C parseJsonConditions(JsonElement json) {
        return parseJsonConditions(json, null);
    }

    public C parseJsonConditions(JsonElement json, UnhandledConditionCallback callback) {
        return parseConditions(null, json, callback);
    }

    /**
     * field is null at top level and inside and, or and not operands, because those recurse
     * through parseJsonConditions, which passes null. It is set only while parsing the object
     * under a field key. Non-object input returns null, which callers treat as no condition.
     */
    private <T> C parseConditions(final Field<T, C> field, JsonElement json, UnhandledConditionCallback callback) {
        if (json == null || !json.isJsonObject()) {
            return null;
        }

        List<C> conditions = Lists.newArrayList();

        JsonObject jsonObject = json.getAsJsonObject();
        Iterator<Entry<String, JsonElement>> iter = jsonObject.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, JsonElement> entry = iter.next();

            String key = entry.getKey();
            // Keys starting with "__" are skipped before any prefix check and are never reported
            // to the callback.
            if (key.startsWith("__")) {
                continue;
            }

            String operatorCandidate = null;
            for (String operatorPrefix : OPERATOR_PREFIXES) {
                if (key.startsWith(operatorPrefix)) {
                    operatorCandidate = key.substring(operatorPrefix.length());
                    break;
                }
            }

            if (operatorCandidate == null) { // no operator
                // A plain field name is accepted only where no field is set, so {"a": {"b": 1}}
                // throws IllegalArgumentException here. {"$or": [{"a": {"$eq": 1}}]} is accepted,
                // because the items of an or are parsed with no field.
                checkArgument(field == null, "Condition must start with an operator: %s!", json);
                // Field starts condition block
                String fieldName = key;
                // Only the first matching prefix is stripped, so "_cxn_mw" becomes field "mw".
                for (String fieldPrefix : FIELD_PREFIXES) {
                    if (fieldName.startsWith(fieldPrefix)) {
                        fieldName = fieldName.substring(fieldPrefix.length());
                        break;
                    }
                }

                Field<?, C> newField = fieldFactory.createField(fieldName);
                // Several operators under one field are AND-ed by the recursive call's final
                // combine. For example, {"mw": {"$gt": 100, "$lt": 500}} yields gt AND lt.
                C condition = parseConditions(newField, entry.getValue(), callback);
                if (condition != null) {
                    conditions.add(condition);
                }
                continue;
            }

            // valueOf is case-sensitive and throws IllegalArgumentException for unknown names.
            // "$eq" works, while "$EQ" and a bare "$" fail.
            Operator operator = Operator.valueOf(operatorCandidate);

            C condition = null;
            switch (operator) {
            case and:
            case or: {
                // Multiple and/or operators can be merged
                checkArgument(entry.getValue().isJsonArray(), "Illegal usage of operator: %s (Operand must be an array)", operator);

                Collection<C> conds = Lists.newArrayList();
                JsonArray array = entry.getValue().getAsJsonArray();

                for (JsonElement item : array) {
                    // An item that yields nothing adds null, which combine skips. If every item is
                    // null the whole entry goes to the callback.
                    conds.add(parseJsonConditions(item, callback));
                }

                condition = combine(conds, operator);
                break;
            }
            case not: {
                checkArgument(entry.getValue().isJsonObject(), "Illegal usage of operator: %s (Operand must be an object)", operator);

                C cond = parseJsonConditions(entry.getValue(), callback);
                // A not over a sub-object that yields nothing gives null, so the entry reaches the
                // callback instead of failing.
                condition = cond == null ? null : cond.not();
                break;
            }
            case exists:
                checkField(field, json);
                // The parsed Boolean is passed as the exists argument, where true becomes
                // isNotNull and false becomes isNull.
                condition = getCondition(field, operator, null, GSON.fromJson(entry.getValue(), Boolean.class));
                break;
            case JChemSearch:
                checkField(field, json);
                MolSearchOptions searchOptions = GSON.fromJson(entry.getValue(), MolSearchOptions.class);
                // A raw list lets the MolSearchOptions operand pass as Collection<T>, and the
                // result is cast back to C.
                List searchOptionsOperands = ImmutableList.of(searchOptions);
                condition = (C) getCondition(field, operator, searchOptionsOperands, null);
                break;
            default:
                checkField(field, json);
                Class<T> type = field.getType();
                checkState(type != null, "Field type is not available for %s", field.getName());

                // SQL date and time field types are deserialized by Gson as java.util.Date, and
                // the resulting values are passed to the field operations in that type.
                if (type.equals(Timestamp.class) || type.equals(Time.class) || type.equals(Date.class)) {
                    type = (Class<T>) java.util.Date.class;
                }

                Collection<T> operands = Lists.newArrayList();
                // An array gives one operand per item and a scalar gives exactly one. {"$between":
                // [1, 10]} gives two operands, and {"$eq": 5} gives one.
                if (entry.getValue().isJsonArray()) {
                    JsonArray array = entry.getValue().getAsJsonArray();
                    for (JsonElement item : array) {
                        T value = GSON.fromJson(item, type);
                        operands.add(value);
                    }
                } else {
                    T value = GSON.fromJson(entry.getValue(), type);
                    operands.add(value);
                }

                condition = getCondition(field, operator, operands, null);
            }

            // The callback receives the current field name, or null at top level, together with
            // the raw operand JSON.
            if (condition != null) {
                conditions.add(condition);
            } else {
                if (callback != null) {
                    callback.unhandledCondition(field == null ? null : field.getName(), entry.getValue());
                }
            }
        }

        // Sibling conditions are AND-ed. An object with no usable entries, such as {} or one
        // holding only "__" keys, returns null.
        return combine(conditions, Operator.and);
    }

    private static void checkField(Field<?, ?> field, JsonElement json) {
        checkArgument(field != null, "No field defined for condition: " + json);
    }

    /**
     * Null entries are skipped and a single condition is returned unchanged. Empty or all-null
     * input gives null. The operator check runs only when a second non-null condition appears, so
     * combining one condition with eq just returns it.
     */
    public static <C extends Condition<C>> C combine(Iterable<C> conditions, Operator op) {
        C finalCondition = null;

        for (C c : conditions) {
            if (c == null) {
                continue;
            }

            if (finalCondition == null) {
                finalCondition = c;
            } else {
                switch (op) {
                case and:
                    finalCondition = finalCondition.and(c);
                    break;
                case or:
                    finalCondition = finalCondition.or(c);
                    break;
                default:
                    throw new IllegalArgumentException("Cannot use this operator for combining conditions: " + op);
                }
            }
        }
        return finalCondition;
    }

    /**
     * Entries are comma-separated, each written "field;operator;value", so
     * "mw;gt;100,name;eqIc;abc" yields two conditions. An entry that doesn't split into three
     * parts is logged and skipped, including "mw;eq;", because String.split drops the trailing
     * empty part. An unknown operator throws instead.
     */
    public List<C> parseSimpleConditions(String conditions) {
        List<C> conditionList = Lists.newArrayList();

        if (conditions != null && !"".equals(conditions)) {
            String[] conditionsSplit = conditions.split(",");
            for (String conditionString : conditionsSplit) {
                String[] conditionSplit = conditionString.split(";");
                if (conditionSplit.length != 3) {
                    LOG.warn("Invalid simpleCondition: {} ", conditionString);
                    continue;
                }
                String fieldName = conditionSplit[0];
                Operator op = Operator.valueOf(conditionSplit[1]);
                String fieldValue = null;
                if (conditionSplit.length > 2) {
                    fieldValue = conditionSplit[2];
                }
                C cond = getCondition(fieldName, op, fieldValue);
                if (cond != null) {
                    conditionList.add(cond);
                } else {
                    LOG.warn("Unsupported condition type: {}", conditionString);
                }
            }
        }

        return conditionList;
    }

    /**
     * For exists, Boolean.parseBoolean treats anything but "true" (in any case) as false, which
     * gives isNull. For JChemSearch the value is MolSearchOptions JSON. Other operators split the
     * value on a literal "+", which Pattern.quote is needed for, so "1+10" yields two operands
     * converted by DataTypeUtils to the field type.
     */
    public C getCondition(String fieldName, Operator op, String fieldValueString) {
        Field<?, C> field = fieldFactory.createField(fieldName);
        if (Operator.exists.equals(op)) {
            return getCondition(field, op, null, Boolean.parseBoolean(fieldValueString));
        } else if (Operator.JChemSearch.equals(op)) {
            MolSearchOptions searchOptions = GSON.fromJson(fieldValueString, MolSearchOptions.class);
            List values = ImmutableList.of(searchOptions);
            return (C) getCondition(field, op, values, null);
        } else {
            List values = null;
            if (fieldValueString != null) {
                String[] fieldValues = fieldValueString.split(Pattern.quote("+"));
                values = DataTypeUtils.getValues(fieldValues, field.getType());
            }
            return (C) getCondition(field, op, values, null);
        }
    }

    /**
     * A non-null exists argument wins over the operator and operands. in and nin take any number
     * of operands, and between takes exactly two, read in iteration order as min then max. Every
     * other operator needs exactly one non-null operand.
     */
    private <T> C getCondition(Field<T, C> field, Operator operator, Collection<T> operands, Boolean exists) {

        checkState(field != null, "Field cannot be null!");

        if (exists != null) {
            if (exists) {
                return field.isNotNull();
            } else {
                return field.isNull();
            }
        }

        checkArgument(operands != null, "Condition must contain operands for field: %s", field.getName());

        C condition = null;

        switch (operator) {
        case in:
            condition = field.in(operands);
            break;
        case nin:
            condition = field.notIn(operands);
            break;
        case between:
            checkArgument(operands.size() == 2, "Condition must contain 2 operands for operator: %s", operator);

            Iterator<T> iter = operands.iterator();
            T minValue = iter.next();
            T maxValue = iter.next();
            condition = field.between(minValue, maxValue);
            break;
        }

        // A non-null result here means the operator was in, nin or between, so the single-operand
        // checks below apply only to the remaining operators.
        if (condition != null) {
            return condition;
        }

        checkArgument(operands.size() == 1, "Condition must contain a single operand for operator: %s (%s)", operator, field.getName());

        T singleOperand = operands.iterator().next();
        checkArgument(singleOperand != null, "Cannot filter %s for null value", field.getName());

        switch (operator) {
        case JChemSearch:
            // The cast holds because both callers wrap a MolSearchOptions for this operator.
            condition = field.matches((MolSearchOptions) singleOperand);
            break;
        case eq:
            condition = field.equal(singleOperand);
            break;
        case eqIc:
            condition = field.equalIgnoreCase(singleOperand.toString());
            break;
        case lt:
            condition = field.lessThan(singleOperand);
            break;
        case le:
        // le and lte are aliases, as are ge and gte below.
        case lte:
            condition = field.lessOrEqual(singleOperand);
            break;
        case gt:
            condition = field.greaterThan(singleOperand);
            break;
        case ge:
        case gte:
            condition = field.greaterOrEqual(singleOperand);
            break;
        case startsWith:
            condition = field.startsWith(singleOperand);
            break;
        case endsWith:
            condition = field.endsWith(singleOperand);
            break;
        case contains:
            condition = field.contains(singleOperand);
            break;
        // and, or, not and exists reach this branch when passed through the public getCondition
        // without an exists flag, e.g. getCondition("a", Operator.and, "x"), and throw
        // IllegalStateException.
        default:
            throw new IllegalStateException("Unhandled operator: " + operator);
        }

        return condition;
    }

    /**
     * Called for entries that parse without error but produce no condition, so callers can handle
     * or report them.
     */
    public static interface UnhandledConditionCallback {
        public void unhandledCondition(String fieldName, JsonElement value);
    }

}
