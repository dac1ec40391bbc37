/*
 * An immutable value record for one way, holding its since, count, lastAt and toldAt values, with
 * value equality, hashing and a readable string form.
 */
package unnamed;

public final class Episode {
    public final long lastAt;
    public final long since;
    public final int count;
    public final String way;
    public final long toldAt;

    public Episode(String way, long since, int count, long lastAt, long toldAt) {
        this.way = way;
        this.since = since;
        this.count = count;
        this.lastAt = lastAt;
        this.toldAt = toldAt;
    }

    /**
     * Copies an episode and always keeps way and since. Mask bit 4 keeps the old count, bit 8 the
     * old lastAt and bit 16 the old toldAt, and a clear bit takes the argument instead. For
     * example, mask 20 keeps count and toldAt but uses the given lastAt.
     */
    public static Episode copy$default(Episode episode, int count, long lastAt, long toldAt, int mask) {
        String way = episode.way;
        long since = episode.since;
        int countMask = mask & 4;
        int oldCount = episode.count;
        if (countMask != 0) {
            count = oldCount;
        }
        long oldLastAt = episode.lastAt;
        if ((mask & 8) != 0) {
            lastAt = oldLastAt;
        }
        long oldToldAt = episode.toldAt;
        if ((mask & 16) != 0) {
            toldAt = oldToldAt;
        }
        return new Episode(way, since, count, lastAt, toldAt);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Episode) {
                Episode episode = (Episode) obj;
                // Two episodes are equal only when all five fields match, with way compared by
                // equals and the others by value.
                return this.way.equals(episode.way) && this.since == episode.since && this.count == episode.count && this.lastAt == episode.lastAt && this.toldAt == episode.toldAt;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds since, count, lastAt and toldAt, in that order, into way's hash with multiplier
        // 31, covering the same fields that equals compares.
        int sinceHash = Strings.hashLong(this.since, this.way.hashCode() * 31, 31);
        int lastAtHash = Strings.hashLong(this.lastAt, (Integer.hashCode(this.count) + sinceHash) * 31, 31);
        return Long.hashCode(this.toldAt) + lastAtHash;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Episode(way=");
        sb.append(this.way);
        sb.append(", since=");
        sb.append(this.since);
        sb.append(", count=");
        sb.append(this.count);
        sb.append(", lastAt=");
        sb.append(this.lastAt);
        sb.append(", toldAt=");
        sb.append(this.toldAt);
        sb.append(")");
        return sb.toString();
    }
}
