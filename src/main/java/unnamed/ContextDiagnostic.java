package unnamed;

/**
 * Attached as suppressed to an uncaught coroutine failure to show the context it happened in.
 */
public final class ContextDiagnostic extends RuntimeException {
    public final ContextProvider context;

    public ContextDiagnostic(ContextProvider context) {
        this.context = context;
    }

    @Override
    public String getLocalizedMessage() {
        return this.context.toString();
    }

    // Only the context matters here; a stack trace would repeat the failure's own.
    @Override
    public synchronized Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
