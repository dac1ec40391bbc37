package unnamed;

/**
 * The queue of delayed tasks of an event loop, ordered by due time.
 */
public final class DelayedTaskHeap extends MinHeap {
    // The time the due times are compared against.
    public long timeNow;

    public DelayedTaskHeap(long timeNow) {
        this.timeNow = timeNow;
    }
}
