package beldetia.jchem.ws2base.mapping;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.dto.FieldCalculatorContext;
import beldetia.jchem.ws2base.mapping.dto.FieldMapperContext;
import beldetia.jchem.ws2common.dto.FieldSource;
import beldetia.jchem.ws2common.dto.FieldType;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.MolRequest;
import beldetia.jchem.ws2common.mapping.dto.FieldMapperResult;
import beldetia.struc.Molecule;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Maps molecules to output rows: chooses the output columns by the display lists of a request and
 * computes each molecule's row, with the calculated columns ("formula", "mass") that the display
 * names.
 */
public class FieldMapper {

    /**
     * These are the only names that calculate() accepts and that getCalculators() can add as
     * columns. A name added here also needs an entry in CALCULATED_TYPES, or its header gets a
     * null type.
     */
    private static final Map<String, Function<Molecule, Object>> CALCULATORS = ImmutableMap.of(
            "formula", Molecule::getFormula,
            "mass", Molecule::getMass);

    private static final Map<String, FieldType> CALCULATED_TYPES = ImmutableMap.of(
            "formula", FieldType.TEXT,
            "mass", FieldType.DOUBLE);

    /**
     * The table columns that pass the display (all when include is null or empty, minus exclude,
     * plus forceInclude), then the calculated columns named by include or forceInclude and not
     * excluded; a table column of the same name wins over a calculated one. A null display
     * chooses all table columns.
     */
    public FieldCalculatorContext getCalculators(MolRequest.Display display, FieldMapperContext context) {
        Collection<String> include = display == null ? null : display.getInclude();
        Collection<String> exclude = display == null ? null : display.getExclude();
        Collection<String> forceInclude = display == null ? null : display.getForceInclude();
        // An empty include list means the same as no list: every table column passes.
        boolean includeAll = include == null || include.isEmpty();

        Map<String, HeaderInfo> headers = new LinkedHashMap<>();
        Map<String, Function<Molecule, Object>> calculators = new LinkedHashMap<>();
        for (Map.Entry<String, HeaderInfo> column : context.getHeaders().entrySet()) {
            String name = column.getKey();
            // forceInclude overrides exclude. For example, include [a], exclude [a] and
            // forceInclude [a] still choose a.
            if (contains(forceInclude, name) || ((includeAll || include.contains(name)) && !contains(exclude, name))) {
                headers.put(name, column.getValue());
            }
        }
        // Calculated columns are added only when named explicitly, never through includeAll. A
        // display without include therefore gets no formula or mass unless forceInclude names
        // them.
        List<String> named = new ArrayList<>();
        if (!includeAll) {
            named.addAll(include);
        }
        if (forceInclude != null) {
            named.addAll(forceInclude);
        }
        for (String name : named) {
            // Same rule as for table columns: a forced name is chosen even when it is excluded.
            boolean chosen = contains(forceInclude, name) || !contains(exclude, name);
            // A table column with a calculator's name keeps the name even when the display dropped
            // it. The headers check skips a name given in both include and forceInclude.
            if (chosen && CALCULATORS.containsKey(name) && !context.getHeaders().containsKey(name) && !headers.containsKey(name)) {
                headers.put(name, calculatedHeader(name));
                calculators.put(name, CALCULATORS.get(name));
            }
        }
        return new FieldCalculatorContext(headers, calculators);
    }

    /**
     * One row per molecule: "cd_id" (the row id of its process result), "structure" (its "mrv"
     * text, when includeStructure is true), the values of the chosen table columns (structure
     * values as "mrv" text) and the calculated values; the headers are the chosen columns.
     */
    public FieldMapperResult calculateFields(List<ChMolecule> molecules, FieldCalculatorContext calculators, boolean includeStructure) {
        // Calculated columns are left out here; their values come from the calculators below, not
        // from additional data.
        Collection<String> columns = calculators.getHeaderInfos(false).keySet();
        List<Map<String, Object>> data = new ArrayList<>();
        try {
            for (ChMolecule molecule : molecules) {
                Map<String, Object> row = new LinkedHashMap<>();
                if (molecule.getProcessResult() != null) {
                    row.put("cd_id", molecule.getProcessResult().getRowId());
                }
                if (includeStructure) {
                    row.put("structure", molecule.exportToFormat("mrv"));
                }
                for (String column : columns) {
                    Object value = molecule.getAdditionalData().get(column);
                    // Structure-valued columns are exported as "mrv" text, like the main
                    // structure.
                    if (value instanceof ChMolecule) {
                        value = ((ChMolecule) value).exportToFormat("mrv");
                    }
                    // Null values are left out, so a row may lack the key of a chosen column.
                    if (value != null) {
                        row.put(column, value);
                    }
                }
                for (Map.Entry<String, Function<Molecule, Object>> calculator : calculators.getCalculators().entrySet()) {
                    // Calculated values are written even when null, after the table columns, in
                    // the same order as the headers.
                    row.put(calculator.getKey(), calculator.getValue().apply(molecule.getMolecule()));
                }
                data.add(row);
            }
        } catch (IOException e) {
            // An export failure aborts the whole batch; no partial rows are returned.
            throw new UncheckedIOException(e);
        }
        // The headers include the calculated columns but not cd_id or structure.
        return new FieldMapperResult(data, new ArrayList<>(calculators.getHeaderInfos(true).values()));
    }

    /**
     * The value of a calculated column for the molecule; an unknown name is an
     * IllegalArgumentException.
     */
    public Object calculate(String calculatorName, Molecule molecule) {
        Function<Molecule, Object> calculator = CALCULATORS.get(calculatorName);
        if (calculator == null) {
            // The message lists the known names.
            throw new IllegalArgumentException("Unknown calculator: " + calculatorName + ", known: " + CALCULATORS.keySet());
        }
        return calculator.apply(molecule);
    }

    private static HeaderInfo calculatedHeader(String name) {
        HeaderInfo header = new HeaderInfo();
        header.setName(name);
        header.setLabel(name);
        header.setType(CALCULATED_TYPES.get(name));
        header.setSource(FieldSource.PROCESS);
        header.setCanSort(false);
        header.setCanEdit(false);
        return header;
    }

    private static boolean contains(Collection<String> names, String name) {
        return names != null && names.contains(name);
    }
}
