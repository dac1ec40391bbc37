package unnamed;

import java.util.List;

/**
 * A remembered entry. For the call DNS cache: the IPv4 addresses of a name and when they were
 * saved. For the mux memory: when the entry expires, how often it was used and its last success.
 */
public final class CacheEntry {
    public final List addresses;
    public final long savedAt;
    public final long expiresAt;
    public final int timesUsed;
    public final long lastSuccessAt;

    public CacheEntry(List addresses, long savedAt) {
        this.addresses = addresses;
        this.savedAt = savedAt;
        this.expiresAt = 0L;
        this.timesUsed = 0;
        this.lastSuccessAt = 0L;
    }

    public CacheEntry(long expiresAt, int timesUsed, long lastSuccessAt) {
        this.addresses = null;
        this.savedAt = 0L;
        this.expiresAt = expiresAt;
        this.timesUsed = timesUsed;
        this.lastSuccessAt = lastSuccessAt;
    }
}
