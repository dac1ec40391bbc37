package unnamed;

/**
 * A context element that installs its own state on the thread that runs the coroutine and
 * removes it afterwards.
 */
public interface TraceElement extends JobBase {
}
