/*
 * Exposes a molecule property container's keys and values through MoleculeProperties, without
 * adding any entries.
 */
package beldetia.jchem.importer.format;

import beldetia.struc.MPropertyContainer;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

class MoleculePropertiesMProp implements MoleculeProperties {

    private final MPropertyContainer delegate;

    MoleculePropertiesMProp(MPropertyContainer container) {
        this.delegate = container;
    }

    @Override
    public Set<String> getAttributeKeys() {
        // A LinkedHashSet keeps the container's key order, which becomes the order of newly mapped
        // columns.
        return Sets.newLinkedHashSet(Arrays.asList(delegate.getKeys()));
    }

    @Override
    public Object getAttribute(String key) {
        return delegate.getObject(key);
    }

}
