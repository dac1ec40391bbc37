package unnamed;

/**
 * A coroutine that runs a block as part of its caller's code (a scope, withContext, a timeout):
 * its result or failure goes back to the caller's frame, not to a parent job.
 */
public class ScopedTask extends CoroutineBase implements Copyable {
    public final CoroutineContinuation continuation;

    public ScopedTask(ContextProvider context, CoroutineContinuation continuation) {
        super(context, true);
        this.continuation = continuation;
    }

    @Override
    public final boolean isScopedCoroutine() {
        return true;
    }

    @Override
    public final Copyable copy() {
        return this.continuation instanceof Copyable ? (Copyable) this.continuation : null;
    }

    // Completed from another thread (a child, a cancel): the caller goes on through its dispatcher.
    @Override
    public void afterCompletion(Object state) {
        DispatchedContinuation.resumeCancellable(MathUtils.intercepted(this.continuation), SelfUpdateUtils.toResult(state));
    }

    // Completed by the block itself: the caller goes on in place.
    @Override
    public void afterResume(Object state) {
        this.continuation.resumeWith(SelfUpdateUtils.toResult(state));
    }
}
