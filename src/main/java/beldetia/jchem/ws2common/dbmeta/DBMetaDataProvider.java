package beldetia.jchem.ws2common.dbmeta;

/**
 * Database meta data access; here only its updater callback is used.
 */
public interface DBMetaDataProvider {

    /**
     * Receives the current value of a meta data object and answers its replacement.
     *
     * @param <T> meta data type
     */
    interface ObjectUpdater<T> {
        /**
         * The answer replaces the given value; returning t keeps it unchanged.
         */
        T update(T t);
    }
}
