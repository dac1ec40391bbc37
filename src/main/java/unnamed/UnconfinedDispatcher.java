package unnamed;

/**
 * Dispatchers.Unconfined: never asks for a dispatch, so a resumed coroutine goes on in the thread
 * that resumed it.
 */
public final class UnconfinedDispatcher extends DispatcherBase {
    public static final UnconfinedDispatcher INSTANCE = new UnconfinedDispatcher();

    @Override
    public void dispatch(ContextProvider context, Runnable block) {
        throw new UnsupportedOperationException("Dispatchers.Unconfined.dispatch function can only be used by the yield function.");
    }

    @Override
    public String toString() {
        return "Dispatchers.Unconfined";
    }
}
