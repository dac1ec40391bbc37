package unnamed;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Executes tasks using the specified {@link Handler}.
 */
public final class HandlerExecutor implements Executor {
    public final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public final void execute(Runnable command) {
        Handler handler = this.handler;
        // Handler.post returns false when its looper is quitting; turning that into
        // RejectedExecutionException follows the Executor contract instead of dropping the task
        // silently.
        if (!handler.post(command)) {
            throw new RejectedExecutionException(handler + " is shutting down");
        }
    }
}
