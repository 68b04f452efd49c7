package beldetia.jchem.ws2base.restservices.v0;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.FieldMapper;
import beldetia.jchem.ws2base.restservices.AbstractMoleculeProvider;
import beldetia.jchem.ws2common.resources.CalculationResource;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Calculates the values of a calculator definition (comma-separated calculator names, e.g.
 * "formula,mass") for a molecule, with the calculators of the field mapper. The molecules come
 * with the request, so the molecule provider is not used.
 */
public class CalculationResourceImpl implements CalculationResource {

    private final String calculatorDefinitionString;
    private final FieldMapper fieldMapper;

    /**
     * molProvider is accepted but not kept, since the molecules arrive with the request.
     */
    public CalculationResourceImpl(String calculatorDefinitionString, FieldMapper fieldMapper, AbstractMoleculeProvider molProvider) {
        this.calculatorDefinitionString = calculatorDefinitionString;
        this.fieldMapper = fieldMapper;
    }

    /**
     * Uploads are read by the subclass that supports them.
     */
    @Override
    public Response calculateUpload(HttpServletRequest request, UriInfo uriInfo) throws Exception {
        throw new UnsupportedOperationException("Structure upload is not supported here");
    }

    /**
     * A JSON object with the value of each calculator of the definition, in its order; an unknown
     * calculator is an IllegalArgumentException, which the program answers with 400. The
     * calculators here take no parameters, and the options are not used (callers pass null).
     */
    protected Response calculateResponse(ChMolecule molecule, JsonElement parameters, Object options, UriInfo uriInfo) throws Exception {
        // Spaces around names and empty entries are dropped; for example " formula, ,mass" gives
        // [formula, mass].
        List<String> names = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(calculatorDefinitionString);
        // A definition made only of commas or blanks is also an IllegalArgumentException.
        Preconditions.checkArgument(!names.isEmpty(), "No calculator given");
        Map<String, Object> result = new LinkedHashMap<>();
        // A name given twice is calculated twice but appears once in the result, at its first
        // position.
        for (String name : names) {
            // An unknown name fails the whole request; no partial result is returned.
            result.put(name, fieldMapper.calculate(name, molecule.getMolecule()));
        }
        return Response.ok(result, MediaType.APPLICATION_JSON_TYPE).build();
    }
}
