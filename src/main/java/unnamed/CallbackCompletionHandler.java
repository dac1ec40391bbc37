/*
 * Adapts a ResultTransformer to InternalCompletionHandler, so each invoke passes the completion
 * throwable straight to the callback's transform.
 */
package unnamed;

public final class CallbackCompletionHandler implements InternalCompletionHandler {
    public final ResultTransformer callback;

    public CallbackCompletionHandler(ResultTransformer resultTransformer) {
        this.callback = resultTransformer;
    }

    @Override
    public final void invoke(Throwable throwable) {
        this.callback.transform(throwable);
    }

    @Override
    public final String toString() {
        // The identity hex is taken from this handler, not from the callback, so two wrappers
        // around one callback print differently.
        return "InternalCompletionHandler.UserSupplied[" + this.callback.getClass().getSimpleName() + "@" + SharedUtils.identityHex(this) + "]";
    }
}
