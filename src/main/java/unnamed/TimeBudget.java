package unnamed;

/**
 * Time limits of one system-loader download: totalMillis for the whole download (description
 * request included), noBytesMillis for a stretch without new bytes (0 or less: no such limit).
 */
public final class TimeBudget {
    // No deadline: the loader's own stall and speed rules alone end a download.
    public static final TimeBudget NO_DEADLINE = new TimeBudget(0L, Long.MAX_VALUE);

    public final long noBytesMillis;
    public final long totalMillis;

    public TimeBudget(long noBytesMillis, long totalMillis) {
        this.noBytesMillis = noBytesMillis;
        this.totalMillis = totalMillis;
    }
}
