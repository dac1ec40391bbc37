package unnamed;

/**
 * How a coroutine starts (see CoroutineBase.startCoroutine): DEFAULT dispatches it at once and
 * cancellably, LAZY waits for an explicit start, ATOMIC dispatches it without the cancellation
 * check, UNDISPATCHED runs it on the calling thread up to its first suspension.
 */
public enum StartMode {
    DEFAULT,
    LAZY,
    ATOMIC,
    UNDISPATCHED
}
