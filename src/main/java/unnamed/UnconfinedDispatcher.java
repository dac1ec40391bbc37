package unnamed;

/**
 * Dispatchers.Unconfined: never asks for a dispatch, so a resumed coroutine goes on in the thread
 * that resumed it.
 */
public final class UnconfinedDispatcher extends DispatcherBase {
    @Override
    public void dispatch(ContextProvider context, Runnable block) {
        throw new UnsupportedOperationException("Dispatchers.Unconfined.dispatch function can only be used by the yield function.");
    }
}
