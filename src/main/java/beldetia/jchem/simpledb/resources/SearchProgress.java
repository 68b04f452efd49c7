/*
 * Progress type for searches that adds nothing to UpdatingProgress.
 */
package beldetia.jchem.simpledb.resources;

import beldetia.jchem.monitor.api.UpdatingProgress;

public class SearchProgress extends UpdatingProgress {

    public SearchProgress() {
        super();
    }
}
