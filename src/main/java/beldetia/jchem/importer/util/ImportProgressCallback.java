/*
 * Adapts ImportCallback to a task's UpdatingImportProgress: cancellation, scaled progress and
 * imported or duplicated ids all go through the progress data. A null task progress turns every
 * method into a no-op, and isCancelled then returns false.
 */
package beldetia.jchem.importer.util;

import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Import callback with progress support.
 */
public class ImportProgressCallback implements ImportCallback {
    private final TaskProgress<? extends UpdatingImportProgress> progress;
    private final double maxPercent;

    public ImportProgressCallback(TaskProgress<? extends UpdatingImportProgress> progress, double maxPercent) {
        this.progress = progress;
        this.maxPercent = maxPercent;
    }

    @Override
    public boolean isCancelled() {
        // The import counts as cancelled through either the task itself or the import state's own
        // cancel flag.
        return (progress != null)
                && (progress.isCancelled()
                || (progress.getData() != null) && progress.getData().isCanceled());
    }

    @Override
    public void setProgress(double progressPercent) {
        if (progress != null && progress.getData() != null) {
            // Maps the provider's 0 to 100 scale onto 0 to maxPercent: 50 with maxPercent 40 gives
            // 20.0. A NaN result is stored as 0.
            double percent = progressPercent * maxPercent / 100;
            percent = Double.isNaN(percent) ? 0 : percent;
            // If we just set to raw double, we lose accuracy and it displays odd numbers like
            // 10.01999999999 instead of 10.02
            progress.getData().setProgress(new BigDecimal(percent).setScale(2, RoundingMode.HALF_UP).doubleValue());
        }
    }

    @Override
    public void imported(List<Integer> ids) {
        if (progress != null) {
            progress.getData().importedIds(ids);
        }
    }

    @Override
    public void duplicated(List<Integer> ids) {
        if (progress != null) {
            progress.getData().duplicatedIds(ids);
        }
    }
}
