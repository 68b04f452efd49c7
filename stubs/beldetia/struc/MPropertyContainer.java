/* Stand-in for the chemistry toolkit (not available here): the property view of a molecule or record; the chemistry is done by CDK. */
package beldetia.struc;

import java.util.Map;

/**
 * Read view of a property map (SDF data fields and properties set on a molecule), keys in the
 * map's order.
 */
public class MPropertyContainer {
    private final Map<String, ?> properties;

    /**
     * A live view of the given map.
     */
    public MPropertyContainer(Map<String, ?> properties) {
        this.properties = properties;
    }

    /**
     * The value of the property, or null when there is none.
     */
    public Object getObject(String key) {
        return properties.get(key);
    }

    public String[] getKeys() {
        return properties.keySet().toArray(new String[0]);
    }
}
