package unnamed;

/**
 * A dispatcher that can also wait: it resumes a suspended call, or runs a block, after a delay.
 */
public interface DelayScheduler {
    void scheduleResumeAfterDelay(long timeMillis, SuspendedCall continuation);

    Disposable invokeOnTimeout(long timeMillis, Runnable block, ContextProvider context);
}
