/*
 * Extends the util REST service with format conversion and a demo counter task, bound to the
 * utilext path but not to utilext/markush. Both public convertStream overloads build an
 * ImportMoleculeProvider, one from raw bytes and one from ImportData. They share a private method
 * that picks an output writer for the format and returns a streaming response whose file name is
 * based on structures and that format. startCounter submits a timed task to the TaskManager that
 * reports percent progress, and returns the monitor id for polling.
 */
package beldetia.jchem.webservice2.restservices.v0;

import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.importer.util.ImportUtil;
import beldetia.jchem.monitor.api.PollableTaskMonitor;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.monitor.api.UpdatingProgress;
import beldetia.jchem.webservice2.util.ImportMoleculeResponseHelper;
import beldetia.jchem.webservice2.util.exporter.MoleculeOutputStreamProvicerFactory;
import beldetia.jchem.webservice2.util.moleculeproviders.MolImporterMoleculeProvider;
import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.restservices.v0.UtilServiceImpl;
import beldetia.jchem.ws2base.util.ResponseWithFileName;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStreamProvider;
import beldetia.jchem.ws2chapi.importer.UpdatingPercentProgress;
import beldetia.jchem.ws2common.dto.ImportData;
import beldetia.jchem.ws2common.resources.CalculationResource;
import beldetia.jchem.ws2common.services.UtilServiceExt;

import com.google.common.base.Stopwatch;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Path("/{util: utilext(?!/markush)}")
public class UtilServiceExtImpl extends UtilServiceImpl implements UtilServiceExt {
	private static final Logger LOG = LoggerFactory.getLogger(UtilServiceExtImpl.class);

	@Autowired
	private GlobalCache globalCache;

	@Autowired
	private TaskManager taskManager;

	@Override
	public CalculationResource calculate(String calculatorDefinition) {
		return new CalculationResourceExtImpl(calculatorDefinition, fieldMapper, molProvider);
	}

	@Override
	public Response convertStream(String format, InputStream inputstream) throws Exception {
		// Reads the whole input stream into memory and wraps the bytes in a ByteSource before the
		// provider is built.
		ImportMoleculeProvider importProvider = new MolImporterMoleculeProvider(
				ByteSource.wrap(ByteStreams.toByteArray(inputstream)), false, taskManager.getExecutor());
		return convertStream(importProvider, format);
	}

	@Override
	public Response convertStream(String format, ImportData data) throws Exception {
		ImportMoleculeProvider importProvider = ImportUtil.getImportProvider(data, taskManager.getExecutor());
		return convertStream(importProvider, format);
	}

	private Response convertStream(ImportMoleculeProvider importProvider, String format) throws Exception {
		MoleculeOutputStreamProvider outputStreamProvider = MoleculeOutputStreamProvicerFactory
				.createProvider(format, globalCache);
		return ImportMoleculeResponseHelper.createStreamingResponse(
				ResponseWithFileName.getFileName("structures", format), importProvider, outputStreamProvider);
	}

	/**
	 * Progress holder for startCounter. updateTarget does nothing, so only the percent value is
	 * tracked.
	 */
	public static class SimplePercentProgress extends UpdatingPercentProgress<String> {

		@Override
		public void updateTarget(String targetRef) {
		}
	}

	@Override
	public String startCounter(int seconds) throws Exception {

		TimeUnit sourceUnit = TimeUnit.SECONDS;

		TaskProgress<SimplePercentProgress> progress = taskManager.createNewProgress(SimplePercentProgress.class);
		PollableTaskMonitor<UpdatingProgress> monitor = taskManager.createPollableMonitor();

		taskManager.<Integer, SimplePercentProgress, Void>submit((source, taskProgress) -> {
			Stopwatch timer = Stopwatch.createStarted();

			// The task's source is the seconds argument. One second is 1000 ms, so the loop is
			// skipped only for zero or negative values, which go straight to 100.
			long countInMillis = TimeUnit.MILLISECONDS.convert(source, sourceUnit);
			if (countInMillis > 100) {
				while (timer.elapsed(sourceUnit) < source) {
					if (taskProgress.isCancelled()) {
						// On cancellation the task returns success at once, without setting
						// progress to 100 or calling finish.
						return TaskResult.success(null, taskProgress);
					}
					// Progress is elapsed time over the total. For 10 seconds, 2500 ms elapsed
					// gives 25.0, and the value is updated about every 100 ms.
					double currentProgress = (double) timer.elapsed(TimeUnit.MILLISECONDS) / countInMillis * 100.0;
					taskProgress.getData().setProgress(currentProgress);
					Thread.sleep(100);
				}
			}

			taskProgress.getData().setProgress(100);
			taskProgress.finish(null);
			return TaskResult.success(null, taskProgress);
		}, seconds, progress, monitor.getMonitorId());
		return monitor.getMonitorId();
	}

}
