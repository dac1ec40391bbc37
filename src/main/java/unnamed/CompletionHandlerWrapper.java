package unnamed;

/**
 * Job handler that passes the completion (or, when installed on cancelling, the cancellation) on
 * to a handler from outside the job machinery.
 */
public final class CompletionHandlerWrapper extends JobHolderBase {
    public final InternalCompletionHandler handler;

    public CompletionHandlerWrapper(InternalCompletionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onError(Throwable cause) {
        this.handler.invoke(cause);
    }
}
