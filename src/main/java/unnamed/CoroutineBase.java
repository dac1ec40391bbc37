/*
 * A coroutine base that is also its own job and continuation. The constructor attaches it under
 * the parent job found in the given context and keeps a context that includes itself.
 * startCoroutine launches a two-argument suspend function in one of four modes, and resumeWith
 * passes each result into the job's completion. onCompleted sorts a final state into the two
 * subclass hooks.
 */
package unnamed;

import kotlin.NoWhenBranchMatchedException;

public abstract class CoroutineBase extends AbstractJob implements CoroutineContinuation, LaunchScope {
    public final ContextProvider context;

    public CoroutineBase(ContextProvider context, boolean active) {
        super(active);
        // The parent is looked up in the incoming context before this object is added to it.
        initParentJob((CancellableJob) context.get(VpnSessionGuard.KEY));
        this.context = context.plus(this);
    }

    @Override
    public final void onCancel(CompletionHandlerException exception) {
        SelfUpdateUtils.handleCoroutineException(this.context, exception);
    }

    @Override
    public final void onCompleted(Object obj) {
        if (obj instanceof ExceptionalResult) {
            ExceptionalResult wrapped = (ExceptionalResult) obj;
            // The handled flag is stored as an int and read through an atomic updater; any nonzero
            // value counts as true.
            onCompletedExceptionally(wrapped.cause, ExceptionalResult.handledUpdater.get(wrapped) != 0);
        } else {
            onCompletedValue(obj);
        }
    }

    // Hook for subclasses: the coroutine finished with an exception.
    public void onCompletedExceptionally(Throwable cause, boolean handled) {
    }

    // Hook for subclasses: the coroutine finished with a value.
    public void onCompletedValue(Object value) {
    }

    @Override
    public final String nameString() {
        // For a subclass named Foo this yields "Foo was cancelled".
        return getClass().getSimpleName().concat(" was cancelled");
    }

    public final void startCoroutine(StartMode start, CoroutineBase coroutine, SuspendTwoArgFunction suspendTwoArgFunction) {
        // The mode is chosen by ordinal. 0 goes through the cancellable starter, 1 starts nothing,
        // 2 creates the continuation and resumes it with the unit value, and 3 runs the function
        // at once on the calling thread.
        switch (start.ordinal()) {
            case 0:
                MathUtils.startCancellable(suspendTwoArgFunction, coroutine, this);
                return;
            case 1:
                return;
            case 2:
                MathUtils.intercepted(((BaseSuspendFunction) suspendTwoArgFunction).create(this, coroutine)).resumeWith(UnitValue.INSTANCE);
                return;
            case 3:
                Object invoke;
                try {
                    ContextProvider context = this.context;
                    // The context's saved state is swapped in for the direct call and restored in
                    // finally, even when invoke throws.
                    Object oldValue = SharedUtils.wrapResumeValue(context, null);
                    try {
                        MathUtils.checkArity(2, suspendTwoArgFunction);
                        invoke = suspendTwoArgFunction.invoke(coroutine, this);
                    } finally {
                        SharedUtils.resumeWithState(context, oldValue);
                    }
                } catch (Throwable th2) {
                    // A thrown error is turned into a failure result, so it completes this
                    // coroutine instead of propagating to the caller.
                    resumeWith(new ResultFailure(th2));
                    return;
                }
                // A suspended marker means the result arrives later, so only a direct value is
                // passed on here.
                if (invoke != SuspendState.COROUTINE_SUSPENDED) {
                    resumeWith(invoke);
                }
                return;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    public final ContextProvider getContext() {
        return this.context;
    }

    @Override
    public final ContextProvider getCoroutineContext() {
        return this.context;
    }

    @Override
    public final void resumeWith(Object obj) {
        Object obj2;
        Throwable exception = MathUtils.exceptionOrNull(obj);
        if (exception != null) {
            obj2 = new ExceptionalResult(exception, false);
        } else {
            obj2 = obj;
        }
        Object state = makeCompletingOnce(obj2);
        // When completion must wait for children, afterResume is skipped.
        if (state == SharedUtils.COMPLETING_WAITING_CHILDREN) {
            return;
        }
        afterResume(state);
    }
}
