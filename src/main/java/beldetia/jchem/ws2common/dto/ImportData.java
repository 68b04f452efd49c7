package beldetia.jchem.ws2common.dto;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * A JSON import: the structures to import, or the path of a file already on the server, with
 * the import parameters.
 */
public class ImportData extends ImportParameters {

    /**
     * Used when the structures are already on the server; otherwise data holds them.
     */
    private String serverFilePath;
    /**
     * Starts empty, so getData is not null unless the body sends null.
     */
    private List<StructureRequest> data = Lists.newArrayList();
    /** 0 or 1 = no fusing, more = fuse each partition of that size, negative = fuse all. */
    private int fusePartitionSize;

    public String getServerFilePath() {
        return serverFilePath;
    }

    public List<StructureRequest> getData() {
        return data;
    }

    public int getFusePartitionSize() {
        return fusePartitionSize;
    }
}
