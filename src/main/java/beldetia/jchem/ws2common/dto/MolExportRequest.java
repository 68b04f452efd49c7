package beldetia.jchem.ws2common.dto;

import javax.servlet.http.HttpServletRequest;

/**
 * A search request whose result is exported: adds the export format (null = "mrv") and whether
 * calculated columns are left out. GET query parameters "format" and "excludeCalculatedColumns".
 */
public class MolExportRequest extends MolRequest {

    private String format;
    private Boolean excludeCalculatedColumns;

    public MolExportRequest() {
    }

    /**
     * Reads the request from the query parameters of a GET request.
     */
    public MolExportRequest(HttpServletRequest httpRequest) {
        // The parent reads the search, filter, paging, display and monitor parameters first.
        super(httpRequest);
        format = httpRequest.getParameter("format");
        String exclude = httpRequest.getParameter("excludeCalculatedColumns");
        // An absent parameter stays null instead of false; any other value but "true"
        // (case-insensitive) gives false.
        excludeCalculatedColumns = exclude == null ? null : Boolean.valueOf(exclude.trim());
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * @return whether calculated columns are left out, null = false
     */
    public Boolean getExcludeCalculatedColumns() {
        return excludeCalculatedColumns;
    }
}
