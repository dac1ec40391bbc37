package unnamed;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.Dispatchers;

/**
 * Dispatchers.IO: the work runs on kotlinx.coroutines' own pool for blocking calls.
 */
public final class SecondaryDispatcher extends DispatcherBase {
    public static final SecondaryDispatcher INSTANCE = new SecondaryDispatcher();

    @Override
    public void dispatch(ContextProvider context, Runnable block) {
        Dispatchers.getIO().dispatch(EmptyCoroutineContext.INSTANCE, block);
    }
}
