package beldetia.jchem.ws2common.dto;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * Row filter: JSON conditions, simple conditions ("field;op;value,...") and the ordering
 * ("name,-mass"). An empty filter selects all rows.
 */
public class DbFilter {

    /** A JSON object in the request body, or its text. */
    private JsonElement conditions;
    private String simpleConditions;
    private String orderBy;

    public DbFilter() {
    }

    DbFilter(String conditions, String simpleConditions, String orderBy) {
        // Kept as a JSON string, so getConditions gives the same text back.
        this.conditions = conditions == null ? null : new JsonPrimitive(conditions);
        this.simpleConditions = simpleConditions;
        this.orderBy = orderBy;
    }

    /**
     * @return the JSON conditions as text, null when not given
     */
    public String getConditions() {
        // Also covers an explicit JSON null in the request.
        if (conditions == null || conditions.isJsonNull()) {
            return null;
        }
        // A string gives its content; an object or array is serialized to JSON text, e.g. {"a":1}.
        return conditions.isJsonPrimitive() ? conditions.getAsString() : conditions.toString();
    }

    public String getSimpleConditions() {
        return simpleConditions;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
