package unnamed;

/**
 * A coroutine scope: its context is what coroutines started in it inherit.
 */
public interface LaunchScope {
    ContextProvider getCoroutineContext();
}
