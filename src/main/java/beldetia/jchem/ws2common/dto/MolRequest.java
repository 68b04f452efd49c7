package beldetia.jchem.ws2common.dto;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A search request: search options, filter, paging, the columns to display and the monitor id.
 * Read from a JSON body, or from GET query parameters under the same names as the JSON fields
 * (conditions, simpleConditions, orderBy, queryStructure, searchType, offset, limit, include,
 * exclude, forceInclude - the last three comma-separated - and monitorId).
 */
public class MolRequest {

    /**
     * The columns to display: the include list (empty = all), the names to leave out and the
     * names always shown.
     */
    public static class Display {

        private List<String> include = Lists.newArrayList();
        private List<String> exclude = Lists.newArrayList();
        private List<String> forceInclude = Lists.newArrayList();

        /**
         * @return the mutable include list, null only when it was sent as null
         */
        public List<String> getInclude() {
            return include;
        }

        public List<String> getExclude() {
            // Replaces a null sent in JSON, so callers can always add to the list.
            if (exclude == null) {
                exclude = Lists.newArrayList();
            }
            return exclude;
        }

        public List<String> getForceInclude() {
            if (forceInclude == null) {
                forceInclude = Lists.newArrayList();
            }
            return forceInclude;
        }
    }

    private MolSearchOptions searchOptions;
    private DbFilter filter;
    private PagingRequest paging;
    private Display display;
    private Object clusteringOptions;
    private String monitorId;

    public MolRequest() {
    }

    /**
     * Reads the request from the query parameters of a GET request.
     */
    public MolRequest(HttpServletRequest httpRequest) {
        // Both parameters may be null; the options then make no real search.
        searchOptions = new MolSearchOptions(httpRequest.getParameter("queryStructure"), httpRequest.getParameter("searchType"));
        filter = new DbFilter(httpRequest.getParameter("conditions"), httpRequest.getParameter("simpleConditions"),
                httpRequest.getParameter("orderBy"));
        String offset = httpRequest.getParameter("offset");
        String limit = httpRequest.getParameter("limit");
        // Paging stays null when neither parameter is given; a missing one of the two takes
        // PagingRequest's default (offset 0, limit 100).
        if (offset != null || limit != null) {
            PagingRequest defaults = new PagingRequest();
            // Integer.parseInt throws NumberFormatException on a value that is not a whole number.
            paging = new PagingRequest(offset == null ? defaults.getOffset() : Integer.parseInt(offset.trim()),
                    limit == null ? defaults.getLimit() : Integer.parseInt(limit.trim()));
        }
        display = new Display();
        // The Display was just built, so getInclude is not null here even though it does not
        // replace a null.
        addNames(display.getInclude(), httpRequest.getParameter("include"));
        addNames(display.getExclude(), httpRequest.getParameter("exclude"));
        addNames(display.getForceInclude(), httpRequest.getParameter("forceInclude"));
        monitorId = httpRequest.getParameter("monitorId");
    }

    private static void addNames(List<String> target, String commaSeparated) {
        if (commaSeparated != null) {
            // Names are trimmed and empty items dropped, so "a, ,b" gives [a, b].
            target.addAll(Splitter.on(',').trimResults().omitEmptyStrings().splitToList(commaSeparated));
        }
    }

    /**
     * @return the search options, never null (empty options = no structure search)
     */
    public MolSearchOptions getSearchOptions() {
        // Created on first access and kept, so changes to the returned options stick.
        if (searchOptions == null) {
            searchOptions = new MolSearchOptions();
        }
        return searchOptions;
    }

    /**
     * @return the display settings, never null
     */
    public Display getDisplay() {
        if (display == null) {
            display = new Display();
        }
        return display;
    }

    public Object getClusteringOptions() {
        return clusteringOptions;
    }

    /**
     * @return the paging, null when not set
     */
    public PagingRequest getPaging() {
        return paging;
    }

    public void setPaging(PagingRequest paging) {
        this.paging = paging;
    }

    /**
     * @return the filter, never null (an empty filter selects all rows)
     */
    public DbFilter getFilter() {
        if (filter == null) {
            filter = new DbFilter();
        }
        return filter;
    }

    public String getMonitorId() {
        return monitorId;
    }
}
