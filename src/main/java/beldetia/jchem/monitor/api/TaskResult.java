package beldetia.jchem.monitor.api;

/**
 * The outcome of a successful background task.
 *
 * @param <V> result value type
 */
public class TaskResult<V> {

    private final V returnValue;

    /**
     * Private: instances come only from success, so a TaskResult always stands for a task that
     * returned normally.
     */
    private TaskResult(V returnValue) {
        this.returnValue = returnValue;
    }

    /**
     * @param returnValue the value of the task, may be null
     * @param progress the progress the task reported into
     */
    public static <V> TaskResult<V> success(V returnValue, TaskProgress<?> progress) {
        return new TaskResult<>(returnValue);
    }

    public V getReturnValue() {
        return returnValue;
    }
}
