package unnamed;

/**
 * State of a suspended call resumed with result while it had a cancel handler: the handler still
 * runs if the coroutine turns out cancelled before it goes on with the result.
 */
public final class CancelHandlerHolder {
    public final Object result;
    public final CancellationHandler cancelHandler;

    public CancelHandlerHolder(Object result, CancellationHandler cancelHandler) {
        this.result = result;
        this.cancelHandler = cancelHandler;
    }
}
