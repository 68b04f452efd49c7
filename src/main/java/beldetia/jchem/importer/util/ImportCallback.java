package beldetia.jchem.importer.util;

import java.util.List;

/**
 * An importer callback interface.
 */
public interface ImportCallback {

    /**
     * Dummy object.
     */
    public static final ImportCallback DUMMY = new ImportCallback() {
        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void setProgress(double progress) {
        }

        @Override
        public void imported(List<Integer> ids) {
        }

        @Override
        public void duplicated(List<Integer> ids) {
        }
    };

    /**
     * Identify if the import process is cancelled.  If true the implementation should stop.
     *
     * @return whether the import is cancelled.
     */
    boolean isCancelled();

    /**
     * Notify the importer about the progress of the import.
     *
     * @param progress A progress value between 0 and 100.
     */
    void setProgress(double progress);

    /**
     * Notify about the successfully imported compound indices.
     *
     * @param ids A list of compound indexes that are imported.
     */
    void imported(List<Integer> ids);

    /**
     * Notify about the duplicated compound indices.
     *
     * @param ids A list of compound indexes that are duplicates from the already present compounds
     *            in the database.
     */
    void duplicated(List<Integer> ids);
}
