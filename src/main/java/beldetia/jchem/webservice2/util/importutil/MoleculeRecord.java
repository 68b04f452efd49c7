package beldetia.jchem.webservice2.util.importutil;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Molecule structure with its attributes.
 */
public class MoleculeRecord {
    private final byte[] structure;
    private final Map<String, Object> attributes;

    public MoleculeRecord(byte[] structure, Map<String, Object> attributes) {
        this.structure = structure;
        // Defensive immutable copy; a null map or null keys or values make construction fail.
        this.attributes = ImmutableMap.copyOf(attributes);
    }

    /**
     * Molecule attributes. This is an immutable map from attribute name to attribute value.
     */
    public Map<String, Object> getMoleculeAttributes() {
        return attributes;
    }

    /**
     * Returns the stored array itself, so changes by the caller affect this record.
     */
    public byte[] getStructure()
    {
        return structure;
    }
}
