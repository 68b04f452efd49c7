/*
 * Reports scaled progress to a percent-only task progress and passes on the task's cancellation;
 * imported and duplicated ids are ignored. A null progress makes every call a no-op.
 */
package beldetia.jchem.importer.util;

import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.ws2chapi.importer.UpdatingPercentProgress;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Import callback with progress support.
 */
public class PercentProgressCallback<T_TargetRef> implements ImportCallback {
    private final TaskProgress<? extends UpdatingPercentProgress<T_TargetRef>> progress;
    private final double maxPercent;

    public PercentProgressCallback(TaskProgress<? extends UpdatingPercentProgress<T_TargetRef>> progress, double maxPercent) {
        this.progress = progress;
        this.maxPercent = maxPercent;
    }

    @Override
    public boolean isCancelled() {
        // Unlike ImportProgressCallback, this checks no cancel flag on the progress data.
        return (progress != null) && (progress.isCancelled());
    }

    @Override
    public void setProgress(double progressPercent) {
        if (progress != null && progress.getData() != null) {
            // Example: 25 from the provider with maxPercent 80 becomes 20.0, which is stored
            // rounded half-up to two decimals.
            double percent = progressPercent * maxPercent / 100;
            percent = Double.isNaN(percent) ? 0 : percent;
            // If we just set to raw double, we lose accuracy and it displays odd numbers like
            // 10.01999999999 instead of 10.02
            progress.getData().setProgress(new BigDecimal(percent).setScale(2, RoundingMode.HALF_UP).doubleValue());
        }
    }

    @Override
    public void imported(List<Integer> ids) {

    }

    @Override
    public void duplicated(List<Integer> ids) {

    }
}
