package beldetia.jchem.ws2base.mapping.dto;

import beldetia.jchem.ws2common.dto.HeaderInfo;

import java.net.URI;
import java.util.Map;

/**
 * What the field mapper maps from: the columns of the table by name. The base URI of the request
 * (may be null) is accepted for links to content, which this mapper does not make.
 */
public class FieldMapperContext {

    private final Map<String, HeaderInfo> headers;

    /**
     * baseUri is not stored; only the headers are kept, as given.
     */
    public FieldMapperContext(URI baseUri, Map<String, HeaderInfo> headers) {
        this.headers = headers;
    }

    public Map<String, HeaderInfo> getHeaders() {
        return headers;
    }
}
