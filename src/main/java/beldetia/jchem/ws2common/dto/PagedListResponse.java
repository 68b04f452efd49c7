/*
 * Generic page holder: a typed list of elements with the paging figures total, hasMore,
 * currentSize and currentOffset, each with a plain getter and setter and no checks between them.
 */
package beldetia.jchem.ws2common.dto;

import java.util.List;

/**
 * One page of a query result with the paging figures.
 *
 * @param <T> element type
 */
public class PagedListResponse<T> {

    /**
     * Null until setPage is called; the list is stored by reference, not copied.
     */
    private List<T> page;
    private int total;
    private boolean hasMore;
    private int currentSize;
    private int currentOffset;

    public List<T> getPage() {
        return page;
    }

    public void setPage(List<T> page) {
        this.page = page;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Named isHasMore because the boolean field is hasMore, so bean-style readers see a property
     * called hasMore.
     */
    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public int getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(int currentSize) {
        this.currentSize = currentSize;
    }

    public int getCurrentOffset() {
        return currentOffset;
    }

    public void setCurrentOffset(int currentOffset) {
        this.currentOffset = currentOffset;
    }
}
