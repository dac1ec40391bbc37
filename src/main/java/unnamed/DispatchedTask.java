package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * The coroutine of a withContext that changes the dispatcher. Whichever comes first decides:
 * withContext returning COROUTINE_SUSPENDED (1), or the block completing (2) so that withContext
 * returns the result itself.
 */
public final class DispatchedTask extends ScopedTask implements ScopeMarker {
    public static final AtomicIntegerFieldUpdater DECISION_UPDATER = AtomicIntegerFieldUpdater.newUpdater(DispatchedTask.class, "_decision");

    private volatile int _decision;

    public DispatchedTask(ContextProvider context, CoroutineContinuation continuation) {
        super(context, continuation);
    }

    @Override
    public void afterCompletion(Object state) {
        afterResume(state);
    }

    @Override
    public void afterResume(Object state) {
        while (true) {
            int decision = this._decision;
            if (decision == 1) {
                break;
            }
            if (decision != 0) {
                throw new IllegalStateException("Already resumed");
            }
            if (DECISION_UPDATER.compareAndSet(this, 0, 2)) {
                return;
            }
        }
        // The caller already suspended: it goes on in its own dispatcher.
        DispatchedContinuation.resumeCancellable(MathUtils.intercepted(this.continuation), SelfUpdateUtils.toResult(state));
    }
}
