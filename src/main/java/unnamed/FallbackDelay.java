package unnamed;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The delay used when the context's dispatcher cannot wait itself: one daemon timer thread. It only
 * wakes callers up; a resumed coroutine goes back to its own dispatcher.
 */
public final class FallbackDelay implements DelayScheduler {
    public static final FallbackDelay main = new FallbackDelay();

    public final ScheduledExecutorService executor;

    private FallbackDelay() {
        ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "kotlinx.coroutines.DefaultExecutor");
            thread.setDaemon(true);
            return thread;
        });
        // A cancelled wait leaves the queue at once, so long delays cancelled early hold nothing.
        timer.setRemoveOnCancelPolicy(true);
        this.executor = timer;
    }

    @Override
    public void scheduleResumeAfterDelay(long timeMillis, SuspendedCall continuation) {
        ScheduledFuture future = this.executor.schedule(() -> continuation.resume(UnitValue.INSTANCE), timeMillis, TimeUnit.MILLISECONDS);
        // Cancelling the waiting call drops the timer task.
        continuation.invokeOnCancellation(new CancelHandlerImpl(0, future));
    }

    @Override
    public Disposable invokeOnTimeout(long timeMillis, Runnable block, ContextProvider context) {
        return new ScheduledFutureHandle(this.executor.schedule(block, timeMillis, TimeUnit.MILLISECONDS));
    }
}
