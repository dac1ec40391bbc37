package unnamed;

/**
 * The timed coroutine of one withTimeoutOrNull call, kept across its suspension.
 */
public final class TimeoutRef {
    public TimeoutTask coroutine;
}
