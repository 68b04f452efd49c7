/*
 * Combines a molecule property container with a map of extra properties, and the map wins for any
 * key found in both.
 */
package beldetia.jchem.importer.format;

import beldetia.struc.MPropertyContainer;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class MoleculePropertiesMPropAndMap implements MoleculeProperties {

    private final MPropertyContainer delegate;
    private final Map<String, Object> additionalProperties;

    MoleculePropertiesMPropAndMap(MPropertyContainer container, Map<String, Object> properties) {
        // The map is copied, so later changes to the caller's map do not affect this view.
        this.additionalProperties = new LinkedHashMap<>(properties);
        this.delegate = container;
    }

    @Override
    public Set<String> getAttributeKeys() {
        // A HashSet has no defined order, so keys and new columns from this view need not follow
        // the container's order.
        Set<String> keys = new HashSet<>(additionalProperties.keySet());
        for (String oldKey : delegate.getKeys()) {
            if (!keys.contains(oldKey)) {
                keys.add(oldKey);
            }
        }
        return keys;
    }

    @Override
    public Object getAttribute(String key) {
        // containsKey means a key mapped to null in the extra map yields null and does not fall
        // back to the container.
        if (additionalProperties.containsKey(key)) {
            return additionalProperties.get(key);
        } else {
            return delegate.getObject(key);
        }
    }

}
