package beldetia.jchem.ws2common.dto;

/**
 * Requested page: rows to skip and page size.
 */
public class PagingRequest {

    private static final int DEFAULT_LIMIT = 100;

    private int offset;
    /**
     * Without arguments offset is 0 and limit 100.
     */
    private int limit = DEFAULT_LIMIT;

    /**
     * The first page of the default size.
     */
    public PagingRequest() {
    }

    /**
     * Takes the values as given.
     */
    public PagingRequest(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }
}
