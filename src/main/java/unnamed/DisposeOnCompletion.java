package unnamed;

/**
 * Job handler that releases a handle when the job completes (kind 0: target is a Disposable).
 */
public final class DisposeOnCompletion extends JobHolderBase {
    public final int kind;
    public final Object target;

    public DisposeOnCompletion(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onError(Throwable cause) {
        ((Disposable) this.target).dispose();
    }
}
