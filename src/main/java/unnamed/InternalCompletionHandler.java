package unnamed;

/**
 * A completion handler supplied from outside the job machinery.
 */
public interface InternalCompletionHandler {
    void invoke(Throwable cause);
}
