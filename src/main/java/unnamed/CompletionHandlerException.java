package unnamed;

/**
 * Thrown on behalf of a completion handler that failed: the handler's own exception is the cause.
 */
public final class CompletionHandlerException extends RuntimeException {
    public CompletionHandlerException(String message) {
        super(message);
    }
}
