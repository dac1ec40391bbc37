package unnamed;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.Dispatchers;

/**
 * Dispatchers.Default: the work runs on kotlinx.coroutines' own shared pool for CPU work.
 */
public final class DefaultDispatcher extends DispatcherBase {
    public static final DefaultDispatcher INSTANCE = new DefaultDispatcher();

    @Override
    public void dispatch(ContextProvider context, Runnable block) {
        Dispatchers.getDefault().dispatch(EmptyCoroutineContext.INSTANCE, block);
    }
}
