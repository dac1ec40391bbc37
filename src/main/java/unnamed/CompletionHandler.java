package unnamed;

/**
 * Told when its job is cancelled or completes; the cause is null on normal completion.
 */
public interface CompletionHandler {
    void onError(Throwable cause);
}
