package beldetia.jchem.ws2base.restservices.v0;

import beldetia.jchem.ws2base.mapping.FieldMapper;
import beldetia.jchem.ws2base.restservices.AbstractMoleculeProvider;
import beldetia.jchem.ws2common.resources.CalculationResource;

import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the utility service: the calculation sub-resources.
 */
public class UtilServiceImpl {

    @Autowired
    protected FieldMapper fieldMapper;

    /**
     * A service without a molecule provider still starts; none is needed for uploaded structures.
     */
    @Autowired(required = false)
    protected AbstractMoleculeProvider molProvider;

    /**
     * The calculators of the definition (comma-separated names) for a structure.
     */
    @Path("calculate/{calculatorDefinition}")
    public CalculationResource calculate(@PathParam("calculatorDefinition") String calculatorDefinition) {
        // Each call builds a new sub-resource bound to this definition, and molProvider may be
        // null here. The names are checked only when a calculation runs, not here.
        return new CalculationResourceImpl(calculatorDefinition, fieldMapper, molProvider);
    }
}
