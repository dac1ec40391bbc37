package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A frame wrapped by its context's dispatcher: resuming it hands the frame's run to the
 * dispatcher (or runs it in place when no dispatch is needed), with the context's thread state
 * installed around the run.
 */
public final class DispatchedContinuation implements Resumable, Runnable {
    public static final AtomicReferenceFieldUpdater STATE_UPDATER = AtomicReferenceFieldUpdater.newUpdater(DispatchedContinuation.class, Object.class, "_reusable");

    public final DispatcherBase dispatcher;
    public final Resumable continuation;

    // What the context's thread-state elements need, computed once from the context.
    public final Object value;

    // Slot of a SuspendedCall kept for reuse by this frame, or MathUtils.UNDECIDED while claimed.
    volatile Object _reusable;

    private volatile Object pending;
    private volatile boolean cancellable;

    public DispatchedContinuation(DispatcherBase dispatcher, Resumable continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
        this.value = SharedUtils.getDefaultValue(continuation.getContext());
    }

    @Override
    public ContextProvider getContext() {
        return this.continuation.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        dispatchResult(result, false);
    }

    /**
     * Resumes like resumeWith, but a success that arrives after the coroutine's job was cancelled
     * is turned into that cancellation.
     */
    public void resumeCancellableWith(Object result) {
        dispatchResult(result, true);
    }

    /**
     * Resumes c with the cancellation check when it is dispatched, else plainly.
     */
    public static void resumeCancellable(CoroutineContinuation c, Object result) {
        if (c instanceof DispatchedContinuation) {
            ((DispatchedContinuation) c).resumeCancellableWith(result);
        } else {
            c.resumeWith(result);
        }
    }

    private void dispatchResult(Object result, boolean cancellable) {
        this.pending = result;
        this.cancellable = cancellable;
        if (this.dispatcher.isDispatchNeeded()) {
            this.dispatcher.dispatch(getContext(), this);
        } else {
            run();
        }
    }

    @Override
    public void run() {
        Object result = this.pending;
        this.pending = null;
        ContextProvider context = getContext();
        Object saved = SharedUtils.wrapResumeValue(context, this.value);
        try {
            if (this.cancellable && MathUtils.exceptionOrNull(result) == null) {
                JobBase job = context.get(VpnSessionGuard.KEY);
                if (job instanceof AbstractJob && !((AbstractJob) job).isActive()) {
                    result = new ResultFailure(((AbstractJob) job).toCancellationException());
                }
            }
            this.continuation.resumeWith(result);
        } finally {
            SharedUtils.resumeWithState(context, saved);
        }
    }

    @Override
    public String toString() {
        return "DispatchedContinuation[" + this.dispatcher + ", " + this.continuation + ']';
    }
}
