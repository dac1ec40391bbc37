package unnamed;

/**
 * The call boost's back-off between attempts to bring the main call back into the bond. Change
 * attempts only under this object's lock.
 */
public final class RetryBackoff {
    public int attempts;

    /** Nothing while no attempt failed; 30 s after the first failure, doubling up to 15 min. */
    public final long backoffDelay() {
        final int failed;
        synchronized (this) { failed = attempts; }
        return failed == 0 ? 0L : Math.min(30_000L << Math.min(failed - 1, 5), 900_000L);
    }
}
