package beldetia.jchem.simpledb.v2;

import beldetia.jchem.simpledb.conditions.simple.SimpleCondition;
import beldetia.jchem.simpledb.ordering.Order;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.PagedListResponse;
import beldetia.jchem.ws2common.dto.PagingRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableOperation;

import java.util.List;
import java.util.Map;

/**
 * Access to the rows of one table. A null filter matches every row in queries and exports.
 */
public interface TableHandler extends ImportCapable {

    /**
     * One page of the filtered, ordered rows; each row carries its id in its process result.
     */
    PagedListResponse<ChMolecule> query(PagingRequest paging, SimpleCondition filter, Order... orderBy);

    /**
     * The filtered, ordered rows in pages of pageSize; the caller closes the iterator.
     */
    CloseableIterator<List<ChMolecule>> exportData(int pageSize, SimpleCondition filter, Order... orderBy);

    /**
     * Applies the operation to this table and answers the table's info afterwards.
     */
    TableInfo update(TableOperation operation);

    int rowCount();

    /**
     * The id as carried in the process result of a queried row.
     */
    void deleteRow(int id);

    void deleteRows(SimpleCondition filter);

    /**
     * Inserts a row when id is null, else updates that row; answers the row id, negative for a
     * duplicate of an existing row.
     */
    Integer insertOrUpdateRow(Integer id, String structure, Map<String, Object> additionalData);

    /**
     * Column name to header info.
     */
    Map<String, HeaderInfo> listHeaderInfos();
}
