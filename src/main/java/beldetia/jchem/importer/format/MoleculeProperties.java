/*
 * A key-based view of one molecule's properties, read during format analysis.
 */
package beldetia.jchem.importer.format;

import java.util.Set;

public interface MoleculeProperties {

    Set<String> getAttributeKeys();

    Object getAttribute(String key);

}
