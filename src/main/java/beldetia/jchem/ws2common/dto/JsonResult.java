/*
 * Result bean filled only through setters: one page of search rows, their column headers, and the
 * paging figures total, hasMore, currentSize and currentOffset.
 */
package beldetia.jchem.ws2common.dto;

/**
 * Answer of a search: one page of rows, their headers and the paging figures.
 */
public class JsonResult {

    private int total;
    private boolean hasMore;
    private int currentSize;
    private int currentOffset;
    /**
     * Data and headers are typed as Object, so any row or header structure the caller builds can
     * be stored.
     */
    private Object data;
    private Object headers;

    public void setTotal(int total) {
        this.total = total;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setCurrentSize(int currentSize) {
        this.currentSize = currentSize;
    }

    public void setCurrentOffset(int currentOffset) {
        this.currentOffset = currentOffset;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setHeaders(Object headers) {
        this.headers = headers;
    }
}
