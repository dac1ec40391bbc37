package unnamed;

/**
 * An event loop bound to one thread.
 */
public abstract class ThreadContext {
    public abstract Thread getThread();
}
