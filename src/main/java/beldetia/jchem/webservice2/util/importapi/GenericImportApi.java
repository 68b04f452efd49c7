/*
 * Declares the target-specific steps that ImportMol drives. createOrGetTable yields the target
 * once the source's format is known, doImport fills that target and returns the collected property
 * statistics, and getPostProcessTask may return a follow-up task built from those statistics.
 */
package beldetia.jchem.webservice2.util.importapi;

import beldetia.jchem.importer.format.ImportFormatInformation;
import beldetia.jchem.importer.source.ImportSource;
import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.ws2chapi.importer.ImportTask;
import beldetia.jchem.ws2chapi.importer.UpdatingPercentProgress;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;

public interface GenericImportApi<T_TargetRef, T_ProgressState extends UpdatingPercentProgress<T_TargetRef>, T_ImportParameters> {

    T_TargetRef createOrGetTable(ImportFormatInformation formatInformation, T_ImportParameters parameters, boolean createNew) throws Exception;

    PropertiesStatistics doImport(T_TargetRef table, ImportSource importSource, TaskProgress<? extends T_ProgressState> progress, ImportFormatInformation formatInformation, T_ImportParameters parameters) throws Exception;

    /**
     * A null return means there is no post-processing stage, and ImportMol then finishes the
     * progress itself with the waitFor task.
     */
    ImportTask<Void, T_ProgressState> getPostProcessTask(PropertiesStatistics statistics, BackgroundTask<?, T_ProgressState> waitFor, TaskProgress<? extends T_ProgressState> progress, T_ImportParameters importParameters);

    double getPostProcessPercent();
}
