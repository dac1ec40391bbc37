/*
 * Holds one scan: a timestamp with two lists, digests and component names. The fields are final,
 * but the lists themselves can still change.
 */
package unnamed;

import java.util.List;

public final class PackageScan {

    public final long timestamp;

    public final List digests;

    public final List componentNames;

    /**
     * Stores both lists as passed, without copying them.
     */
    public PackageScan(long timestamp, List digests, List componentNames) {
        this.timestamp = timestamp;
        this.digests = digests;
        this.componentNames = componentNames;
    }
}
