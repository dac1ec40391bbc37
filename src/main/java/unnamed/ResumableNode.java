package unnamed;

/**
 * The coroutine of a withContext that keeps the dispatcher: it runs the block in place. When a
 * frame inside it is resumed, the thread state saved here is put back once the block completes.
 */
public final class ResumableNode extends ScopedTask {
    private final ThreadLocal<ObjectPair> threadStateToRecover = new ThreadLocal<>();

    private volatile boolean threadLocalIsSet;

    public ResumableNode(ContextProvider context, CoroutineContinuation continuation) {
        super(context.get(JobKey.KEY) == null ? context.plus(JobKey.KEY) : context, continuation);
    }

    // Keeps the thread state to restore when this coroutine completes on this thread.
    public void resumeWithValue(ContextProvider context, Object oldValue) {
        this.threadLocalIsSet = true;
        this.threadStateToRecover.set(new ObjectPair(context, oldValue));
    }

    /**
     * Forgets the saved thread state; false when it was already used up, so the caller must not
     * restore it again.
     */
    public boolean isReusable() {
        boolean shouldClear = this.threadLocalIsSet && this.threadStateToRecover.get() == null;
        this.threadStateToRecover.remove();
        return !shouldClear;
    }

    @Override
    public void afterResume(Object state) {
        if (this.threadLocalIsSet) {
            ObjectPair saved = this.threadStateToRecover.get();
            if (saved != null) {
                SharedUtils.resumeWithState((ContextProvider) saved.first, saved.second);
            }
            this.threadStateToRecover.remove();
        }
        Object result = SelfUpdateUtils.toResult(state);
        ContextProvider callerContext = this.continuation.getContext();
        Object oldValue = SharedUtils.wrapResumeValue(callerContext, null);
        try {
            this.continuation.resumeWith(result);
        } finally {
            SharedUtils.resumeWithState(callerContext, oldValue);
        }
    }
}
