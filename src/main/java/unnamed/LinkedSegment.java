package unnamed;

/**
 * A segment of a chain of fixed-size slot arrays with increasing ids. A segment whose slots are
 * all cleaned and that no pointer refers to is removed from the chain, unless it is the tail.
 */
public abstract class LinkedSegment {
    public final long id;

    // The next segment, or SharedUtils.CLOSED once the chain is closed (see SegmentUpdaters).
    volatile Object _next;

    volatile LinkedSegment _prev;

    // Cleaned slots in the low 16 bits, pointers to this segment above them.
    volatile int cleanedAndPointers;

    public LinkedSegment(long id, LinkedSegment prev, int pointers) {
        this.id = id;
        this._prev = prev;
        this.cleanedAndPointers = pointers << 16;
    }

    public abstract int getNumberOfSlots();

    private LinkedSegment next() {
        Object next = this._next;
        return next == SharedUtils.CLOSED ? null : (LinkedSegment) next;
    }

    public final boolean isRemoved() {
        return this.cleanedAndPointers == getNumberOfSlots() && next() != null;
    }

    /**
     * Unlinks this segment: its nearest live neighbours are linked to each other.
     */
    public final void tryRemove() {
        if (next() == null) {
            return;
        }
        while (true) {
            LinkedSegment prev = this._prev;
            while (prev != null && prev.isRemoved()) {
                prev = prev._prev;
            }
            LinkedSegment next = next();
            while (next.isRemoved()) {
                LinkedSegment after = next.next();
                if (after == null) {
                    break;
                }
                next = after;
            }
            if (next._prev != null) {
                next._prev = prev;
            }
            if (prev != null) {
                prev._next = next;
            }
            if (next.isRemoved() && next.next() != null) {
                continue;
            }
            if (prev != null && prev.isRemoved()) {
                continue;
            }
            return;
        }
    }
}
