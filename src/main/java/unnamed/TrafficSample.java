package unnamed;

/**
 * One measured round of a call: its length, bytes down and up, the server's frames and those of
 * them that carried data, and the probes sent and returned (null where not measured).
 */
public final class TrafficSample {
    public final long durationMs;

    public final long rxBytes;

    public final long txBytes;

    public final Long serverFrames;

    /** Frames that carried data. */
    public final Long packetCount;

    /** Probes sent. */
    public final Long limit;

    /** Probes returned. */
    public final Long used;

    public TrafficSample(long durationMs, long rxBytes, long txBytes, Long serverFrames, Long packetCount, Long limit, Long used) {
        this.durationMs = durationMs;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.serverFrames = serverFrames;
        this.packetCount = packetCount;
        this.limit = limit;
        this.used = used;
    }

    /** Server frames per second; null when not measured or the round had no length. */
    public final Double getAverageKbps() {
        if (serverFrames == null || durationMs <= 0L) {
            return null;
        }
        return serverFrames * 1000.0 / durationMs;
    }

    /** Data frames per second; null when not measured or the round had no length. */
    public final Double frameRate() {
        if (packetCount == null || durationMs <= 0L) {
            return null;
        }
        return packetCount * 1000.0 / durationMs;
    }
}
