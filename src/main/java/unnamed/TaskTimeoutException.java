package unnamed;

import java.util.concurrent.CancellationException;

/**
 * The cancellation of a timed block whose time ran out; coroutine is the timed coroutine.
 */
public final class TaskTimeoutException extends CancellationException {
    public final TimeoutTask coroutine;

    public TaskTimeoutException(String message, TimeoutTask coroutine) {
        super(message);
        this.coroutine = coroutine;
    }
}
