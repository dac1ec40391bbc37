package unnamed;

import java.util.List;

public final class ProbeResult {

    public final long timestamp;

    public final List latencies;

    public final List failures;

    /**
     * Stores both lists as passed, without copying them.
     */
    public ProbeResult(long j, List list, List list2) {
        this.timestamp = j;
        this.latencies = list;
        this.failures = list2;
    }
}
