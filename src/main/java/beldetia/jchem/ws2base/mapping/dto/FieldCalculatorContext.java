package beldetia.jchem.ws2base.mapping.dto;

import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.struc.Molecule;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The output columns the field mapper chose, in order: table columns and calculated columns, the
 * latter with the functions that compute them from the molecule.
 */
public class FieldCalculatorContext {

    private final Map<String, HeaderInfo> headers;
    private final Map<String, Function<Molecule, Object>> calculators;

    /**
     * Both maps are kept as given, not copied. headers holds every chosen column, including the
     * calculated ones, in output order.
     */
    public FieldCalculatorContext(Map<String, HeaderInfo> headers, Map<String, Function<Molecule, Object>> calculators) {
        this.headers = headers;
        this.calculators = calculators;
    }

    /**
     * The output columns by name; the calculated ones only when withCalculated is true.
     */
    public Map<String, HeaderInfo> getHeaderInfos(boolean withCalculated) {
        // A fresh copy on each call, so callers may change the result without touching this
        // context.
        Map<String, HeaderInfo> result = new LinkedHashMap<>(headers);
        if (!withCalculated) {
            // Calculated columns are removed by name, so the table columns keep their order.
            result.keySet().removeAll(calculators.keySet());
        }
        return result;
    }

    /**
     * The calculated columns by name.
     */
    public Map<String, Function<Molecule, Object>> getCalculators() {
        // Returned as stored; changes made by the caller reach this context.
        return calculators;
    }
}
