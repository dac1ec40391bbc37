package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * One suspension point that can be cancelled: the suspending code creates it, hands it to whoever
 * resumes it later (a timer, a channel, a close handler) and returns getResult(). It is resumed or
 * cancelled once; a cancellation of the coroutine's job cancels it.
 * Resume modes: 0 plain, 1 cancellable, 2 cancellable and reusable by its frame.
 */
public final class SuspendedCall implements Resumable {
    // Decision in the top 3 bits (0 undecided, 1 suspended, 2 resumed), a segment index below.
    public static final AtomicIntegerFieldUpdater STATE_UPDATER = AtomicIntegerFieldUpdater.newUpdater(SuspendedCall.class, "_decisionAndIndex");
    public static final AtomicReferenceFieldUpdater RESULT_UPDATER = AtomicReferenceFieldUpdater.newUpdater(SuspendedCall.class, Object.class, "_state");

    private static final int NO_INDEX = (1 << 29) - 1;

    public final CoroutineContinuation delegate;
    public final int resumeMode;
    public final ContextProvider context;

    private volatile int _decisionAndIndex = NO_INDEX;

    // UndecidedMarker or a CancellationHandler while waiting; then the value, a CancelHandlerHolder,
    // or an ExceptionalResult (failed or cancelled).
    private volatile Object _state = UndecidedMarker.INSTANCE;

    private volatile Disposable parentHandle;

    public SuspendedCall(CoroutineContinuation delegate, int resumeMode) {
        this.delegate = delegate;
        this.resumeMode = resumeMode;
        this.context = delegate.getContext();
    }

    @Override
    public ContextProvider getContext() {
        return this.context;
    }

    private static boolean isWaiting(Object state) {
        return state instanceof UndecidedMarker || state instanceof CancellationHandler;
    }

    /**
     * Links this call to the job of its context, so that cancelling the job cancels the call.
     */
    public void initCancellability() {
        Disposable handle = installParentHandle();
        if (handle != null && !isWaiting(this._state)) {
            handle.dispose();
            this.parentHandle = Status.NONE;
        }
    }

    private Disposable installParentHandle() {
        JobBase job = this.context.get(VpnSessionGuard.KEY);
        if (!(job instanceof AbstractJob)) {
            return null;
        }
        AbstractJob parent = (AbstractJob) job;
        Disposable handle = parent.invokeOnCompletionInternal(true, true, new CompletionHandlerWrapper(cause -> cancel(parent.toCancellationException())));
        if (this.parentHandle == null) {
            this.parentHandle = handle;
        }
        return handle;
    }

    private void detachChild() {
        Disposable handle = this.parentHandle;
        if (handle != null) {
            handle.dispose();
            this.parentHandle = Status.NONE;
        }
    }

    private boolean trySuspend() {
        while (true) {
            int cur = this._decisionAndIndex;
            switch (cur >> 29) {
                case 0:
                    if (STATE_UPDATER.compareAndSet(this, cur, (1 << 29) + (cur & NO_INDEX))) {
                        return true;
                    }
                    break;
                case 2:
                    return false;
                default:
                    throw new IllegalStateException("Already suspended");
            }
        }
    }

    private boolean tryResume() {
        while (true) {
            int cur = this._decisionAndIndex;
            switch (cur >> 29) {
                case 0:
                    if (STATE_UPDATER.compareAndSet(this, cur, (2 << 29) + (cur & NO_INDEX))) {
                        return true;
                    }
                    break;
                case 1:
                    return false;
                default:
                    throw new IllegalStateException("Already resumed");
            }
        }
    }

    /**
     * SuspendState.COROUTINE_SUSPENDED when the call is still waiting (the delegate is resumed
     * later); else the result it already has, thrown when it is a failure.
     */
    public Object getResult() {
        if (trySuspend()) {
            if (this.parentHandle == null) {
                installParentHandle();
            }
            return SuspendState.COROUTINE_SUSPENDED;
        }
        Object state = this._state;
        Throwable exception = failureOf(state);
        if (exception != null) {
            throw SuspendedCall.<RuntimeException>sneakyThrow(exception);
        }
        if (this.resumeMode != 0) {
            JobBase job = this.context.get(VpnSessionGuard.KEY);
            if (job instanceof AbstractJob && !((AbstractJob) job).isActive()) {
                CancellationException cause = ((AbstractJob) job).toCancellationException();
                cancelCompletedResult(state, cause);
                throw cause;
            }
        }
        return valueOf(state);
    }

    public Throwable failureOf(Object state) {
        return state instanceof ExceptionalResult ? ((ExceptionalResult) state).cause : null;
    }

    public Object valueOf(Object state) {
        return state instanceof CancelHandlerHolder ? ((CancelHandlerHolder) state).result : state;
    }

    @Override
    public void resumeWith(Object result) {
        Throwable exception = MathUtils.exceptionOrNull(result);
        Object proposed = exception != null ? new ExceptionalResult(exception, false) : result;
        if (resumeImpl(proposed, exception != null)) {
            return;
        }
        // A resume racing with a cancellation loses quietly.
        Object state = this._state;
        if (state instanceof ExceptionalResult && ((ExceptionalResult) state).cause instanceof CancellationException) {
            return;
        }
        throw new IllegalStateException("Already resumed, but proposed with update " + proposed);
    }

    /**
     * Resumes with value if the call is still waiting; false when it was resumed or cancelled
     * before.
     */
    public boolean resumeIfWaiting(Object value) {
        return resumeImpl(value, false);
    }

    private boolean resumeImpl(Object proposed, boolean failure) {
        while (true) {
            Object state = this._state;
            if (!isWaiting(state)) {
                return false;
            }
            Object update = state instanceof CancellationHandler && !failure ? new CancelHandlerHolder(proposed, (CancellationHandler) state) : proposed;
            if (RESULT_UPDATER.compareAndSet(this, state, update)) {
                detachChild();
                dispatchResume();
                return true;
            }
        }
    }

    /**
     * Cancels the call if it is still waiting: its cancel handler runs and the delegate is resumed
     * with the cause. Returns false when it was resumed or cancelled before.
     */
    public boolean cancel(Throwable cause) {
        Throwable reason = cause != null ? cause : new CancellationException("Continuation " + this.delegate + " was cancelled normally");
        while (true) {
            Object state = this._state;
            if (!isWaiting(state)) {
                return false;
            }
            if (RESULT_UPDATER.compareAndSet(this, state, new ExceptionalResult(reason, false))) {
                if (state instanceof CancellationHandler) {
                    callHandler((CancellationHandler) state, reason);
                }
                detachChild();
                dispatchResume();
                return true;
            }
        }
    }

    /**
     * Registers the one handler run if this call is cancelled; on a call already cancelled it runs
     * at once.
     */
    public void invokeOnCancellation(CancellationHandler handler) {
        while (true) {
            Object state = this._state;
            if (state instanceof UndecidedMarker) {
                if (RESULT_UPDATER.compareAndSet(this, state, handler)) {
                    return;
                }
            } else if (state instanceof CancellationHandler || (state instanceof CancelHandlerHolder && ((CancelHandlerHolder) state).cancelHandler != null)) {
                throw new IllegalStateException("It's prohibited to register multiple handlers, tried to register " + handler + ", already has " + state);
            } else if (state instanceof ExceptionalResult) {
                Throwable cause = ((ExceptionalResult) state).cause;
                if (cause instanceof CancellationException) {
                    callHandler(handler, cause);
                }
                return;
            } else if (RESULT_UPDATER.compareAndSet(this, state, new CancelHandlerHolder(valueOf(state), handler))) {
                return;
            }
        }
    }

    // The job was cancelled after the call got its result but before the coroutine went on.
    private void cancelCompletedResult(Object state, Throwable cause) {
        if (state instanceof CancelHandlerHolder) {
            CancelHandlerHolder holder = (CancelHandlerHolder) state;
            if (holder.cancelHandler != null && RESULT_UPDATER.compareAndSet(this, state, new CancelHandlerHolder(holder.result, null))) {
                callHandler(holder.cancelHandler, cause);
            }
        }
    }

    private void callHandler(CancellationHandler handler, Throwable cause) {
        try {
            handler.invoke(cause);
        } catch (Throwable ex) {
            SelfUpdateUtils.handleCoroutineException(this.context, new IllegalStateException("Exception in invokeOnCancellation handler for " + this, ex));
        }
    }

    // Goes on in the delegate, unless getResult has not run yet and will return the result itself.
    private void dispatchResume() {
        if (tryResume()) {
            return;
        }
        Object state = this._state;
        Throwable exception = failureOf(state);
        Object result = exception != null ? new ResultFailure(exception) : valueOf(state);
        if (this.resumeMode == 0) {
            this.delegate.resumeWith(result);
        } else {
            DispatchedContinuation.resumeCancellable(this.delegate, result);
        }
    }

    /**
     * Gives up this frame's claim on the call kept for reuse and unlinks it from the job.
     */
    public void releaseClaim() {
        if (this.delegate instanceof DispatchedContinuation) {
            DispatchedContinuation.STATE_UPDATER.compareAndSet(this.delegate, MathUtils.UNDECIDED, null);
        }
        detachChild();
    }

    private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
