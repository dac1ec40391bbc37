package unnamed;

/**
 * A frame that runs in its completion's context, and that can be wrapped once by the context's
 * dispatcher so that resuming it goes through that dispatcher.
 */
public abstract class ContinuationBase extends BaseSuspendFunction {
    private final ContextProvider context;

    private CoroutineContinuation intercepted;

    public ContinuationBase(CoroutineContinuation completion) {
        super(completion);
        this.context = completion != null ? completion.getContext() : null;
    }

    @Override
    public ContextProvider getContext() {
        return this.context;
    }

    /**
     * This frame wrapped by the context's dispatcher (made once), or the frame itself when the
     * context has no dispatcher.
     */
    public final CoroutineContinuation intercepted() {
        CoroutineContinuation result = this.intercepted;
        if (result == null) {
            JobBase dispatcher = getContext().get(VpnSessionGuard.kindOne);
            result = dispatcher instanceof DispatcherBase ? new DispatchedContinuation((DispatcherBase) dispatcher, this) : this;
            this.intercepted = result;
        }
        return result;
    }
}
