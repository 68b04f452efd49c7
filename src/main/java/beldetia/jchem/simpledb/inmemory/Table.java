package beldetia.jchem.simpledb.inmemory;

import beldetia.jchem.ws2base.util.UniqueIndexGenerator;
import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;
import beldetia.jchem.ws2common.dto.DbTableInfo;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableMeta;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Represents a simple table for in-memory database.
 */
class Table<V> implements Iterable<Entry<Integer, V>> {

    /**
     * Insertion order is kept, and single calls are synchronized; compound steps such as the
     * duplicate check and put are not atomic together.
     */
    private final Map<Integer, V> dataSet = Collections.synchronizedMap(Maps.<Integer, V>newLinkedHashMap());
    /**
     * Maps the data hash to its id and is filled only when duplicate filtering is on.
     */
    private final Map<HashedData<V>, Integer> uniqueDataSet = Collections.synchronizedMap(Maps.<HashedData<V>, Integer>newHashMap());
    private final UniqueIndexGenerator sequence = new UniqueIndexGenerator(1);
    private final String name;
    private final boolean isDuplicateFiltered;
    private TableMeta meta;

    /**
     * The table meta data.
     * @return table metaData.
     */
    public TableMeta getMeta() {
        // The name is written again on every read so the meta always carries the table name.
        this.meta.setName(name);
        return meta;
    }

    Table(final String name) {
        this(name, false);
    }

    Table(final String name, final boolean isDuplicateFiltered) {
        this.meta = new TableMeta(null);
        this.meta.setCreated(new Date());
        this.name = name;
        this.isDuplicateFiltered = isDuplicateFiltered;
    }

    /**
     * Returns table name.
     * @return table name.
     */
    public String getName() {
        return name;
    }

    /**
     * Inserts the new data into the table, and returns with the
     * new key (id). If <code>isDuplicateFiltered</code> is
     * <code>true</code> then the method checks whether
     * this new data is already exists in the table.
     * @param data to store.
     * @return the new key (id) when the insert was performed successful;
     * otherwise a negative value is returned which is the identity of the
     * previously inserted data when <code>isDuplicateFiltered</code> is
     * <code>true</code>.
     */
    public int insert(final V data) {
        HashedData<V> hashed = null;
        if (isDuplicateFiltered) {
            hashed = new HashedData<>(data);
            Integer index = uniqueDataSet.get(hashed);
            // Ids start at 1, so a negative result never collides with a valid id.
            if (index != null)
                return -index.intValue();
        }

        int index = sequence.getNewIndex();
        dataSet.put(index, data);
        if (hashed != null) {
            uniqueDataSet.put(hashed, index);
        }
        return index;
    }

    /**
     * Updates an element in the table to the new data.
     * If <code>isDuplicateFiltered</code> is
     * <code>true</code> then the method checks
     * this new data is already exists in the table.
     * @param index the identity of the data.
     * @param data will be stored on the given id.
     * @return the new key (id) when the update was performed successful;
     * a negative value which is the identity of the
     * previously inserted data when <code>isDuplicateFiltered</code> is
     * <code>true</code> and the data already exists;
     * <code>null</code> when the id is not in the table.
     */
    public Integer update(final Integer index, final V data) {
        if (!dataSet.containsKey(index)) {
            return null;
        }
        if (isDuplicateFiltered) {
            HashedData<V> hashed = new HashedData<>(data);
            Integer existingIndex = uniqueDataSet.get(hashed);
            // A duplicate is reported as the negated id of the existing row and nothing is
            // written, even if that row is the one being updated.
            if (existingIndex != null)
                return -existingIndex.intValue();
            uniqueDataSet.put(hashed, index);
            // The new hash is registered before the old one is removed; if old and new data hash
            // equal, the check above has already returned.
            uniqueDataSet.remove(new HashedData(get(index)));
        }
        if (dataSet.containsKey(index)) {
            dataSet.put(index, data);
            return index;
        }
        return null;
    }

    /**
     * Deletes the data which is correspond
     * to the id.
     * @param index the identity of the data.
     * @return the old data.
     */
    public V delete(final Integer index) {
        if (isDuplicateFiltered) {
            // Removes the hash entry before the row so that both maps stay in step.
            uniqueDataSet.remove(new HashedData(get(index)));
        }
        return dataSet.remove(index);
    }

    /**
     * Returns the data which is correspond
     * to the id.
     * @param index the identity of the data.
     * @return the searched data.
     */
    public V get(final Integer index) {
        return dataSet.get(index);
    }

    @Override
    public Iterator<Entry<Integer, V>> iterator() {
        return dataSet.entrySet().iterator();
    }

    private static Ordering<Integer> ordering = Ordering.natural().nullsLast();

    /**
     * Returns a sorted collection of the data set by id.
     * The default comparator is used.
     * @return the sorted collection.
     */
    public Collection<Entry<Integer, V>> sortedCollection() {
        return sortedCollection(null);
    }

    /**
     * Returns a sorted collection of the data set.
     * @param comparator the sorting method. If null, then
     * used the default comparator, which sort the data set
     * by id.
     * @return the sorted collection.
     */
    public Collection<Entry<Integer, V>> sortedCollection(final Comparator<Entry<Integer, V>> comparator) {
        List<Entry<Integer, V>> dataList = Lists.newArrayList();
        dataList.addAll(dataSet.entrySet());
        // Sorts a copy, so the returned collection does not change with later table changes;
        // without a comparator rows are sorted by ascending id.
        Collections.sort(dataList, comparator == null ? ordering.onResultOf(new Function<Entry<Integer, V>, Integer>() {
            @Override public Integer apply(final Entry<Integer, V> entry) {
                return entry.getKey();
            }
        }) : comparator);
        return Collections.unmodifiableCollection(dataList);
    }

    /**
     * Provides the size of the data set.
     * @return the size.
     */
    public int size() {
        return dataSet.entrySet().size();
    }

    /**
     * Returns the keySet of the Map which is used to store data;
     * it is backed by that Map.
     * @return the id <code>Set</code>.
     */
    public Set<Integer> idSet() {
        return dataSet.keySet();
    }

    public void updateMetaData(final DBMetaDataProvider.ObjectUpdater<TableMeta> updater) {
        // The updater receives the current meta with the name refreshed, and its result replaces
        // the stored meta.
        this.meta = updater.update(getMeta());
    }

    /**
     * Retrieves table info object based on the table
     * @return TableInfo
     */
    public TableInfo getTableInfo() {
        TableInfo tableInfo = new TableInfo(this.getName(),
                new DbTableInfo(this.getName()), new TableMeta(this.getName()));
        tableInfo.setMeta(getMeta());
        return tableInfo;
    }
}
