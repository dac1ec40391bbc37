package unnamed;

/**
 * Thrown on behalf of a completion handler that failed: the handler's own exception is the cause.
 */
public final class NullResultException extends RuntimeException {
    public NullResultException(String message) {
        super(message);
    }
}
