/*
 * Serves table operations over an in-memory Table of ChMolecule rows keyed by integer id: paged
 * queries, paged export, row deletes, insert-or-update, metadata updates, header listing and
 * import. Queries and exports sort a snapshot of the rows with a comparator built from the Order
 * arguments, or by id when there are none. They then filter it with a predicate compiled from a
 * SimpleCondition using InMemoryDbSchemaManager's type provider and value extractor. Inserts and
 * updates merge structure properties with caller data and register every resulting field with
 * InMemoryDbSchemaManager so header info follows the stored data.
 */
package beldetia.jchem.simpledb.inmemory;

import beldetia.formats.MolFormatException;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.simpledb.conditions.FieldFactory;
import beldetia.jchem.simpledb.conditions.predicate.PredicateCondition;
import beldetia.jchem.simpledb.conditions.predicate.PredicateField;
import beldetia.jchem.simpledb.conditions.predicate.ValueExtractor;
import beldetia.jchem.simpledb.conditions.simple.SimpleCondition;
import beldetia.jchem.simpledb.ordering.Order;
import beldetia.jchem.simpledb.v2.ImportCapable;
import beldetia.jchem.simpledb.v2.TableHandler;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.dto.ChProcessResultItem;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.dto.PagedListResponse;
import beldetia.jchem.ws2common.dto.PagingRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableMeta;
import beldetia.jchem.ws2common.dto.TableOperation;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;

/**
 * Implements an in-memory table access logic.
 */
class InMemoryTableHandler implements TableHandler {

    private final String databaseName;
    private final Table<ChMolecule> table;
    private final TaskManager taskManager;

    InMemoryTableHandler(final String databaseName, final Table<ChMolecule> table,
                         final TaskManager taskManager) {
        this.databaseName = databaseName;
        // Only the table is checked for null; databaseName and taskManager are stored as given.
        this.table = Preconditions.checkNotNull(table, "An in-memory Table instance is required for InMemoryTableHandler!");
        this.taskManager = taskManager;
    }

    @Override
    public PagedListResponse<ChMolecule> query(final PagingRequest paging, final SimpleCondition filter, final Order ... orderBy) {
        // A null comparator makes Table.sortedCollection fall back to ascending id order;
        // getComparator also returns null for an empty Order array.
        Comparator<Entry<Integer,ChMolecule>> comparator = null;
        if (orderBy != null) {
            comparator = getComparator(orderBy);
        }

        // Sorting
        Iterator<Entry<Integer, ChMolecule>> iterator = table.sortedCollection(comparator).iterator();

        // Filtering
        Predicate<Entry<Integer, ChMolecule>> predicate = getFilterPredicate(filter);
        // A null predicate (null filter) means every row matches.
        if (predicate != null) {
            iterator = Iterators.filter(iterator, predicate);
        }

        // Offset
        int currentOffset = Iterators.advance(iterator, paging.getOffset());

        // Limit
        List<ChMolecule> content = Lists.newArrayList(
                Iterators.transform(Iterators.limit(iterator, paging.getLimit()), new Function<Entry<Integer, ChMolecule>, ChMolecule>() {

            @Override
            public ChMolecule apply(Entry<Integer, ChMolecule> entry) {
                // Page items are copies made with cloneWith and a fresh ChProcessResultItem that
                // holds only the row id.
                final ChProcessResultItem processResult = new ChProcessResultItem();
                processResult.setRowId(entry.getKey());
                return entry.getValue().cloneWith(processResult);
            }
        }));
        // To provide the following values we have to iterate over everything and count.
        boolean hasMore = iterator.hasNext();
        // Iterators.advance returns the number of rows actually skipped, so the reported offset
        // and total stay consistent past the end. With 25 matching rows, offset 10 and limit 10:
        // 10 skipped, 10 returned, 5 left, total 25, hasMore true. With offset 30: 25 skipped,
        // page empty, total 25.
        int total = currentOffset + content.size() + Iterators.size(iterator);
        final PagedListResponse<ChMolecule> page = new PagedListResponse<>();
        page.setPage(content);
        page.setCurrentOffset(currentOffset);
        page.setCurrentSize(content.size());
        page.setHasMore(hasMore);
        page.setTotal(total);
        return page;
    }

    /**
     * Orders are chained with compound, so the first Order is the primary key and each later one
     * only breaks ties.
     */
    private Comparator<Map.Entry<Integer, ChMolecule>> getComparator(Order... orderBy) {
        Ordering<Map.Entry<Integer, ChMolecule>> comparator = null;
        if (orderBy != null) {
            for (final Order order : orderBy) {
                // Joins the field orders.
                final Ordering<Entry<Integer, ChMolecule>> fieldComparator = getFieldOrdering(order);
                if (comparator == null) {
                    comparator = fieldComparator;
                }
                else {
                    comparator = comparator.compound(fieldComparator);
                }
            }
        }
        return comparator;
    }

    private Ordering<Entry<Integer, ChMolecule>> getFieldOrdering(final Order order) {
        // Reverses order if desc.
        Ordering<Comparable<?>> baseOrdering = Ordering.natural();
        // The reversal is applied before nullsLast, so rows with a missing value sort last in both
        // directions.
        if (Order.SortDirection.DESCENDING.equals(order.getSortDirection())) {
            baseOrdering = baseOrdering.reverse();
        }
        // Null values at the end.
        return baseOrdering.nullsLast().onResultOf(new Function<Entry<Integer, ChMolecule>, Comparable<?>>() {

            @Override
            public Comparable<?> apply(Entry<Integer, ChMolecule> entry) {
                // The cd_id field sorts by the row key; any other field is read from the row's
                // additional data map.
                if ("cd_id".equals(order.getField().getName())) {
                    return entry.getKey();
                }
                return (Comparable<?>) entry.getValue().getAdditionalData().get(order.getField().getName());
            }
        });
    }

    @Override
    public CloseableIterator<List<ChMolecule>> exportData(final int pageSize, final SimpleCondition filter, final Order... orderBy) {
        Comparator<Map.Entry<Integer, ChMolecule>> comparator = null;
        if (orderBy != null) {
            comparator = getComparator(orderBy);
        }
        // sortedCollection returns a sorted, unmodifiable copy, so the export iterates a snapshot
        // taken here. Collections2.filter is a lazy view, so the predicate runs during iteration
        // and again whenever size() is called.
        Collection<Map.Entry<Integer, ChMolecule>> collection = table.sortedCollection(comparator);

        // Filtering
        Predicate<Entry<Integer, ChMolecule>> predicate = getFilterPredicate(filter);
        if (predicate != null) {
            collection = Collections2.filter(collection, predicate);
        }
        return new ChMoleculeListCloseableIterator(collection, pageSize);
    }

    @Override
    public TableInfo update(final TableOperation operation) {
        // Applies the operation and the label to the table meta data.
        table.updateMetaData(new DBMetaDataProvider.ObjectUpdater<TableMeta>() {
            @Override
            public TableMeta update(TableMeta t) {
                // The operation is applied first and the label is set afterwards, so the label
                // from the operation is what remains.
                t.update(operation);
                t.setLabel(operation.getTableLabel());
                return t;
            }
        });
        // Builds a fresh TableInfo from the meta data that was just stored.
        return table.getTableInfo();
    }

    @Override
    public int rowCount() {
        return table.size();
    }

    @Override
    public void deleteRow(final int id) {
        table.delete(id);
    }

    @Override
    public void deleteRows(SimpleCondition filter) {
        // Unlike query and exportData, where a null filter matches everything, a null filter here
        // deletes nothing.
        if (filter == null) {
            return;
        }
        Predicate<Map.Entry<Integer, ChMolecule>> predicate = getFilterPredicate(filter);
        if (predicate == null) {
            return;
        }

        // Rows are removed through the table's entry-set iterator, so matching entries leave its
        // backing map in place.
        Iterables.removeIf(table, predicate);
    }

    @SuppressWarnings("unchecked")
    private Predicate<Map.Entry<Integer, ChMolecule>> getFilterPredicate(SimpleCondition filter) {
        if (filter == null)
            return null;
        // The factory resolves each field's type from the table schema, so conditions compare
        // values with the field's known type.
        final FieldFactory<PredicateCondition> fieldFactory = PredicateField.newFactory(
                InMemoryDbSchemaManager.getTypeProvider(table));
        ValueExtractor<Entry<Integer, ChMolecule>> valueExtractor = InMemoryDbSchemaManager.getValueExtractor(table);
        // transformWith turns the generic condition into predicate conditions, and getPredicate
        // binds them to the extractor that reads field values from each entry.
        return filter.transformWith(fieldFactory).getPredicate(valueExtractor);
    }

    @Override
    public Integer insertOrUpdateRow(final Integer id, final String structure,
                                     final Map<String, Object> additionalData) {
        try {
            // A null id means insert; headers are registered before the row is stored. Per
            // Table.insert, the result is negative (the existing row's id) when duplicate
            // filtering finds identical data.
            if (id == null) {
                final ChMolecule newRow = createChMolecule(structure, additionalData);
                // Updates field headers.
                for (Entry<String, Object> entry : newRow.getAdditionalData().entrySet()) {
                    InMemoryDbSchemaManager.update(table, entry.getKey(), entry.getValue());
                }
                // Inserts molecule.
                return table.insert(newRow);
            }

            ChMolecule oldStructure = table.get(id);
            // Updating an unknown id fails here with IllegalArgumentException, which is not
            // converted by the catch blocks below.
            Preconditions.checkArgument(oldStructure != null, "Cannot find structure by id: %s!", id);
            ChMolecule newStructure = createChMolecule(structure, additionalData, id);
            // Merges the old and the actual data.
            Map<String, Object> finalAdditionalData = Maps.newLinkedHashMap();
            // Only the old row's molecule properties are carried over. They are then overwritten
            // key by key by the new row's data, which holds the new structure's properties plus
            // the caller's values.
            finalAdditionalData.putAll(oldStructure.getMoleculeProperties());
            finalAdditionalData.putAll(newStructure.getAdditionalData());
            newStructure.setAdditionalData(finalAdditionalData);
            // Updates molecule.
            Integer index = table.update(id, newStructure);
            // Updates field headers.
            for (Entry<String, Object> entry : finalAdditionalData.entrySet()) {
                // Headers are registered from the merged map after the table update, including
                // fields carried over from the old row.
                InMemoryDbSchemaManager.update(table, entry.getKey(), entry.getValue());
            }
            // A non-null result means the update either succeeded or hit a duplicate (negative
            // id); only a null falls through, and the method then throws.
            if (index != null)
                return index;
        }
        catch (MolFormatException e) {
            // A structure string that cannot be parsed surfaces as an IllegalStateException.
            throw ExceptionHandler.asIllegalState(e);
        }
        catch (UncheckedExecutionException ex) {
            // Execution failures are unwrapped to their cause before conversion, so callers see
            // the underlying error.
            throw ExceptionHandler.asIllegalState(ex.getCause());
        } catch (ExecutionException ex) {
            throw ExceptionHandler.asIllegalState(ex.getCause());
        }
        // Reached only when table.update returns null, meaning the id was no longer in the table
        // after the earlier lookup.
        throw new IllegalArgumentException("The requested id is not exists");
    }

    private static ChMolecule createChMolecule(String structure, Map<String, Object> additionalData)
            throws MolFormatException {
        // Parses the structure; a MolFormatException propagates to the caller.
        final ChMolecule chMolecule = new ChMolecule(structure, null);
        // Merges molecule properties with additional data.
        Map<String, Object> finalAdditionalData = Maps.newLinkedHashMap();
        // Properties go in first and caller data second, so a caller value replaces a same-named
        // structure property. The linked map keeps property keys ahead of new caller keys. Null
        // additionalData yields the properties alone.
        finalAdditionalData.putAll(chMolecule.getMoleculeProperties());
        if (additionalData != null) {
            finalAdditionalData.putAll(additionalData);
        }
        chMolecule.setAdditionalData(finalAdditionalData);
        return chMolecule;
    }

    private ChMolecule createChMolecule(String structure, Map<String, Object> additionalData, int id)
            throws MolFormatException {
        ChMolecule chMolecule = createChMolecule(structure, additionalData);
        // Unlike query results, this process result also names the database and the table besides
        // the row id.
        final ChProcessResultItem processResult = new ChProcessResultItem();
        processResult.setDb(databaseName);
        processResult.setTable(table.getName());
        processResult.setRowId(id);
        chMolecule.setProcessResult(processResult);
        return chMolecule;
    }

    @Override
    public Map<String, HeaderInfo> listHeaderInfos() {
        return InMemoryDbSchemaManager.listHeaders(table);
    }

    private ImportCapable getImportTarget() {
        // A new import target is created per call, sharing only the database name, table and task
        // manager.
        return new InMemoryImportCapable(databaseName, table, taskManager);
    }

    @Override
    public ImportResultResponse importData(final ImportMoleculeProvider molProvider, final ImportParameters importParams, final boolean async) {
        return getImportTarget().importData(molProvider, importParams, async);
    }

    @Override
    public double getMaxUploadPercent() {
        return getImportTarget().getMaxUploadPercent();
    }

    /**
     * <code>CloseableIterator</code> implementation that
     * iterates over given <code>Collection</code>. Each <code>next()</code> call
     * returns a new collection as a page, and page size will set by constructor.
     */
    private static final class ChMoleculeListCloseableIterator implements CloseableIterator<List<ChMolecule>> {
        /**
         * Checked only by next(); hasNext still reports the underlying state after close.
         */
        private boolean closed = false;
        /**
         * Kept so countAll can report the full size, which for a filtered view re-runs the
         * predicate over every row.
         */
        private final Collection<Map.Entry<Integer, ChMolecule>> table;
        private final Iterator<List<ChMolecule>> delegate;

        ChMoleculeListCloseableIterator(final Collection<Map.Entry<Integer, ChMolecule>> sortedCollection, final int pageSize) {
            this.table = sortedCollection;
            // Iterators.partition builds lists of pageSize items lazily, with a shorter last list;
            // Guava rejects a non-positive pageSize. Each clone gets cd_id added to its additional
            // data so exported rows carry their id as a field.
            this.delegate = Iterators.partition(Iterators.transform(table.iterator(), new Function<Entry<Integer, ChMolecule>, ChMolecule>() {
                @Override
                public ChMolecule apply(final Entry<Integer, ChMolecule> entry) {
                    final ChProcessResultItem processResult = new ChProcessResultItem();
                    processResult.setRowId(entry.getKey());
                    final ChMolecule resultMol = entry.getValue().cloneWith(processResult);
                    resultMol.getAdditionalData().put("cd_id", entry.getKey());
                    return resultMol;
                }
            }), pageSize);
        }

        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        @Override
        public List<ChMolecule> next() {
            if (closed)
                throw new UnsupportedOperationException("Iterator is already closed.");
            // Lists.transform is a lazy view, so every get rebuilds a ChMolecule from the row's
            // molecule with its additional data and copies over the process result.
            return Lists.transform(delegate.next(), new Function<ChMolecule, ChMolecule>() {
                @Override
                public ChMolecule apply(final ChMolecule mol) {
                    final ChMolecule result = new ChMolecule(mol.getMoleculeWithAdditionalData(null, true));
                    result.setProcessResult(mol.getProcessResult());
                    return result;
                }
            });
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Remove is not allowed.");
        }

        @Override
        public void close() throws IOException {
            // Closing only blocks further next() calls; there is nothing else to release.
            closed = true;
        }

        @Override
        public int countAll() {
            return table.size();
        }
    }
}
