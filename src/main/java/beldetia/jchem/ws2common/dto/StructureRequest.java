package beldetia.jchem.ws2common.dto;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * One structure of a JSON import with the additional data to store beside it.
 */
public class StructureRequest {

    private String structure;
    /**
     * Linked map keeps insertion order; the getter replaces a null from JSON with an empty one.
     */
    private Map<String, Object> additionalData = Maps.newLinkedHashMap();

    public String getStructure() {
        return structure;
    }

    /**
     * @return the additional data, never null
     */
    public Map<String, Object> getAdditionalData() {
        if (additionalData == null) {
            additionalData = Maps.newLinkedHashMap();
        }
        return additionalData;
    }
}
