package beldetia.jchem.ws2base.restservices;

import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.content.structure.StructureLinkGeneratorProvider;
import beldetia.jchem.ws2base.dto.ChMolecule;

/**
 * Looks up the molecules of a table by row id, for the detail and calculation services.
 */
public abstract class AbstractMoleculeProvider {

    /**
     * The molecule of the row, or null when no row has the id.
     */
    public abstract ChMolecule getMoleculeByRowId(Comparable<?> rowId) throws Exception;

    public abstract GlobalCache getGlobalCache();

    public abstract StructureLinkGeneratorProvider getContentLinkGeneratorFactory();
}
