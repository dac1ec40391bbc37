/*
 * Gives each thread a lazily created ThreadContext held in a ThreadLocal.
 */
package unnamed;

public abstract class ThreadLocalContext {

    public static final ThreadLocal contextHolder = new ThreadLocal();

    public static ThreadContext currentContext() {
        ThreadLocal threadLocal = contextHolder;
        ThreadContext threadContext = (ThreadContext) threadLocal.get();
        if (threadContext != null) {
            return threadContext;
        }
        // The first call on a thread creates a ThreadElement for it and stores it, so later calls
        // on that thread return the same object.
        ThreadElement threadElement = new ThreadElement(Thread.currentThread());
        threadLocal.set(threadElement);
        return threadElement;
    }
}
