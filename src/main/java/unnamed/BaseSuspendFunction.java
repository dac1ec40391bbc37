package unnamed;

/**
 * A frame of suspending code: resumeWith runs invokeSuspend; when that finishes instead of
 * suspending again, its outcome goes on to the completion (looping over nested frames rather
 * than recursing).
 */
public abstract class BaseSuspendFunction implements Resumable, Copyable {
    public final CoroutineContinuation completion;

    public BaseSuspendFunction(CoroutineContinuation completion) {
        this.completion = completion;
    }

    /**
     * Runs the frame's code with the result of the call it waited for; returns
     * SuspendState.COROUTINE_SUSPENDED when it suspends again, else its own result.
     */
    public abstract Object invokeSuspend(Object result);

    @Override
    public final void resumeWith(Object result) {
        BaseSuspendFunction current = this;
        Object param = result;
        while (true) {
            CoroutineContinuation next = current.completion;
            Object outcome;
            try {
                outcome = current.invokeSuspend(param);
                if (outcome == SuspendState.COROUTINE_SUSPENDED) {
                    return;
                }
            } catch (Throwable e) {
                outcome = new ResultFailure(e);
            }
            if (next instanceof BaseSuspendFunction) {
                current = (BaseSuspendFunction) next;
                param = outcome;
            } else {
                next.resumeWith(outcome);
                return;
            }
        }
    }

    /**
     * A new frame of this suspending lambda bound to completion, with value as its receiver.
     */
    public CoroutineContinuation create(CoroutineContinuation completion, Object value) {
        throw new UnsupportedOperationException("create(Any?;Continuation) has not been overridden");
    }

    // The caller's frame, for walking up the suspended frames.
    @Override
    public Copyable copy() {
        return this.completion instanceof Copyable ? (Copyable) this.completion : null;
    }
}
