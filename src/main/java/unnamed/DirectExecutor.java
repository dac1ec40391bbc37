package unnamed;

import java.util.concurrent.Executor;

/**
 * An executor that runs each task at once on the calling thread (androidx's Runnable::run).
 */
public final class DirectExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
