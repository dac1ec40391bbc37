package unnamed;

/**
 * The coroutine of a timed block: when timeMillis passes before the block completes, it cancels
 * itself with a TaskTimeoutException.
 */
public final class TimeoutTask extends ScopedTask implements Runnable {
    public final long timeMillis;

    public TimeoutTask(long timeMillis, CoroutineContinuation continuation) {
        super(continuation.getContext(), continuation);
        this.timeMillis = timeMillis;
    }

    @Override
    public void run() {
        cancelCoroutine(new TaskTimeoutException("Timed out waiting for " + this.timeMillis + " ms", this));
    }
}
