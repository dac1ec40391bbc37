package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Final state of a job or call that ended with an exception. handled becomes 1 once some handler
 * (a parent or the exception handler) took care of the exception.
 */
public class ExceptionalResult {
    public static final AtomicIntegerFieldUpdater handledUpdater = AtomicIntegerFieldUpdater.newUpdater(ExceptionalResult.class, "_handled");

    public final Throwable cause;

    private volatile int _handled;

    public ExceptionalResult(Throwable cause, boolean handled) {
        this.cause = cause;
        this._handled = handled ? 1 : 0;
    }

    public final boolean makeHandled() {
        return handledUpdater.compareAndSet(this, 0, 1);
    }
}
