package beldetia.jchem.ws2base.restservices;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.FieldMapper;
import beldetia.jchem.ws2base.mapping.dto.FieldCalculatorContext;
import beldetia.jchem.ws2base.mapping.dto.FieldMapperContext;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.services.DetailService;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.ws.rs.NotFoundException;

/**
 * The detail service of a table: its column headers, and the fields of one row, found through the
 * molecule provider and mapped by the field mapper.
 */
public abstract class AbstractDetailService implements DetailService {

    protected abstract AbstractMoleculeProvider getMolProvider();

    protected abstract FieldMapper getFieldMapper();

    /**
     * The table's columns by name; they serve both the header list and the columns of a detail
     * row.
     */
    protected abstract Map<String, HeaderInfo> getAdditionalHeaders() throws Exception;

    @Override
    public Collection<HeaderInfo> getHeaders() throws Exception {
        return getAdditionalHeaders().values();
    }

    /**
     * The row's fields: cd_id, structure and every column; an unknown row is not found (404).
     */
    @Override
    public Map<String, Object> getDetail(int rowId) throws Exception {
        ChMolecule molecule = getMolProvider().getMoleculeByRowId(rowId);
        if (molecule == null) {
            // JAX-RS answers this NotFoundException with 404.
            throw new NotFoundException("No row with id: " + rowId);
        }
        FieldMapper fieldMapper = getFieldMapper();
        // A null display chooses every table column and no calculated ones. No base URI is needed
        // here.
        FieldCalculatorContext calculators = fieldMapper.getCalculators(null, new FieldMapperContext(null, getAdditionalHeaders()));
        // One molecule gives exactly one row, so index 0 always exists.
        return fieldMapper.calculateFields(Collections.singletonList(molecule), calculators, true).getData().get(0);
    }
}
