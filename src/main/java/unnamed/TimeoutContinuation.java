package unnamed;

/**
 * Frame of withTimeoutOrNull: the label says where to go on, ref keeps the timed coroutine.
 */
public final class TimeoutContinuation extends ContinuationBase {
    public Object result;

    public int label;

    public TimeoutRef ref;

    public TimeoutContinuation(CoroutineContinuation completion) {
        super(completion);
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit tells runWithTimeoutOrNull to go on with this frame.
        this.label |= Integer.MIN_VALUE;
        return SelfUpdateUtils.runWithTimeoutOrNull(0L, null, this);
    }
}
