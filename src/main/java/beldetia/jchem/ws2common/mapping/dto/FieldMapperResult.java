package beldetia.jchem.ws2common.mapping.dto;

import beldetia.jchem.ws2common.dto.HeaderInfo;

import java.util.List;
import java.util.Map;

/**
 * The rows a field mapper calculated (column name to value) and the headers of their columns.
 */
public class FieldMapperResult {

    /**
     * Both lists are stored as passed, so later changes by the caller show here.
     */
    private final List<Map<String, Object>> data;
    private final List<HeaderInfo> headers;

    public FieldMapperResult(List<Map<String, Object>> data, List<HeaderInfo> headers) {
        this.data = data;
        this.headers = headers;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    public List<HeaderInfo> getHeaders() {
        return headers;
    }
}
