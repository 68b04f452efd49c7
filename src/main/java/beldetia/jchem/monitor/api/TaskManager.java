package beldetia.jchem.monitor.api;

import com.google.common.base.Preconditions;
import com.google.common.collect.MapMaker;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Runs monitored tasks on a pool of daemon threads and keeps the progresses that clients poll
 * under their monitor ids.
 */
public class TaskManager {

    /**
     * Unbounded, because tasks wait for tasks they submit (an import waits for its table task).
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("TaskManager-%d").build());

    /** monitor id -> the progress a client polls under it */
    private final Map<String, TaskProgress<?>> monitors = new ConcurrentHashMap<>();

    /** task id -> progress of the task; weak, so the entry goes with the task */
    private final Map<String, TaskProgress<?>> taskProgresses = new MapMaker().weakValues().makeMap();

    /**
     * The shared unbounded pool. Work run on it directly is not tracked as a task.
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Not registered under any monitor id, so no client can poll it. The data comes from the
     * type's no-arg constructor.
     */
    public <P> TaskProgress<P> createNewProgress(Class<P> progressType) {
        return new Progress<>(newData(progressType));
    }

    /**
     * The progress registered under the monitor id, reset with new data, or a new one registered
     * under it; without a monitor id just a new progress.
     */
    @SuppressWarnings("unchecked")
    public <V, P> TaskProgress<P> createOrResetProgress(Class<? extends P> progressType, String monitorId) {
        // Built before the map is touched, so a type that cannot be instantiated throws without
        // changing a registered progress.
        P data = newData(progressType);
        if (monitorId == null) {
            return new Progress<>(data);
        }
        // compute is atomic per key, so concurrent calls for one id end with a single registered
        // progress. A reset keeps the same object, so pollers of the id see the new data; a
        // TaskProgress of another class under the id is replaced.
        return (TaskProgress<P>) monitors.compute(monitorId, (id, registered) -> registered instanceof Progress
                ? ((Progress<P>) registered).reset(data)
                : new Progress<>(data));
    }

    /**
     * The progress has null data; the id is a new random UUID.
     */
    public <P> PollableTaskMonitor<P> createPollableMonitor() {
        return register(new Progress<P>(null));
    }

    /**
     * A monitor whose id polls the progress of the given task.
     */
    public PollableTaskMonitor<?> createPollableMonitorForTask(String taskId) {
        // Values are weak, so the entry may be gone once nothing else references the task's
        // progress; the check then throws IllegalArgumentException.
        TaskProgress<?> progress = taskProgresses.get(taskId);
        Preconditions.checkArgument(progress != null, "Unknown task: %s", taskId);
        return register(progress);
    }

    /**
     * The progress registered under the monitor id, or null for an unknown id.
     */
    public TaskProgress<?> getProgress(String monitorId) {
        return monitors.get(monitorId);
    }

    /**
     * Marks the progress registered under the monitor id cancelled, so its task sees isCancelled().
     */
    public void cancel(String monitorId) {
        // An unknown id reads null, which markCancelled ignores, so cancelling it is a no-op.
        markCancelled(monitors.get(monitorId));
    }

    public <I, P, V> BackgroundTask<V, P> submit(MonitoredCallable<I, V, P> task, I input, TaskProgress<? extends P> progress) {
        return submit(task, input, progress, null);
    }

    /**
     * Runs the task on the pool; with a monitor id, the progress the task reports into is the one
     * registered under that id.
     */
    public <I, P, V> BackgroundTask<V, P> submit(MonitoredCallable<I, V, P> task, I input, TaskProgress<? extends P> progress, String monitorId) {
        // Without a given progress, the task reports into one with null data.
        TaskProgress<? extends P> taskProgress = (progress != null) ? progress : new Progress<P>(null);
        if (monitorId != null) {
            // Replaces whatever the id held, before the task is queued, so a poller finds this
            // progress even before the task runs.
            monitors.put(monitorId, taskProgress);
        }
        Task<V, P> backgroundTask = new Task<>(() -> task.call(input, taskProgress), taskProgress);
        // Put before execute, so the task id resolves as soon as the task is returned.
        taskProgresses.put(backgroundTask.getTaskId(), taskProgress);
        executor.execute(backgroundTask);
        return backgroundTask;
    }

    public <I, P, V> BackgroundTask<V, P> submit(MonitoredCallable<I, V, P> task, I input, TaskProgress<? extends P> progress, boolean flag) {
        return submit(task, input, progress, null);
    }

    public <I, P, V> BackgroundTask<V, P> submit(MonitoredCallable<I, V, P> task, I input, TaskProgress<? extends P> progress, String monitorId, boolean flag) {
        return submit(task, input, progress, monitorId);
    }

    private <P> PollableTaskMonitor<P> register(TaskProgress<?> progress) {
        String monitorId = UUID.randomUUID().toString();
        monitors.put(monitorId, progress);
        // The monitor holds only the id; the map holds the progress.
        return () -> monitorId;
    }

    private static void markCancelled(TaskProgress<?> progress) {
        // Only this class carries the flag; null and other TaskProgress classes are left
        // unchanged.
        if (progress instanceof Progress) {
            ((Progress<?>) progress).cancelled = true;
        }
    }

    private static <T> T newData(Class<T> type) {
        try {
            // Needs a no-arg constructor the caller can access; any reflective failure becomes an
            // IllegalArgumentException naming the type.
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create progress data: " + type.getName(), e);
        }
    }

    /**
     * A submitted task; cancelling it also marks its progress cancelled.
     */
    private static final class Task<V, P> extends FutureTask<TaskResult<V>> implements BackgroundTask<V, P> {
        private final String taskId = UUID.randomUUID().toString();
        private final TaskProgress<?> progress;

        Task(Callable<TaskResult<V>> callable, TaskProgress<?> progress) {
            super(callable);
            this.progress = progress;
        }

        @Override
        public String getTaskId() {
            return taskId;
        }

        @Override
        public V waitForResult() throws InterruptedException, ExecutionException {
            TaskResult<V> result = get();
            // A callable that answered a null TaskResult yields null here.
            return (result != null) ? result.getReturnValue() : null;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Marked first, so a running task that polls isCancelled stops even without
            // interruption. This runs even when the future has already completed and super.cancel
            // answers false.
            markCancelled(progress);
            return super.cancel(mayInterruptIfRunning);
        }
    }

    /**
     * The progress the task manager hands out: data, cancelled and finished flags.
     */
    private static final class Progress<P> implements TaskProgress<P> {
        /**
         * Volatile: written by the task thread or by a reset, and read by polling request threads.
         */
        private volatile P data;
        private volatile boolean cancelled;
        private volatile boolean finished;

        Progress(P data) {
            this.data = data;
        }

        /**
         * Reuses this object so the monitor id keeps pointing at it; both flags start over.
         */
        Progress<P> reset(P newData) {
            data = newData;
            cancelled = false;
            finished = false;
            return this;
        }

        @Override
        public P getData() {
            return data;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void finish(BackgroundTask<?, ?> waitFor) {
            if (waitFor != null) {
                try {
                    waitFor.get();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller; finished is still set below.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException | CancellationException e) {
                    // that task has ended too; its failure is reported by its own result
                }
            }
            // Set only after the wait, so pollers see finished only once the awaited task has
            // ended, whether it succeeded, failed or was cancelled.
            finished = true;
        }
    }
}
