package unnamed;

/**
 * Run when a suspended call is cancelled, with the cause of the cancellation.
 */
public interface CancellationHandler {
    void invoke(Throwable cause);
}
