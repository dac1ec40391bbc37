package unnamed;

/**
 * A segment of a semaphore's queue of waiting acquirers.
 */
public final class SemaphoreSegment extends LinkedSegment {
    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
    }

    @Override
    public int getNumberOfSlots() {
        return SemaphoreConstants.segmentSize;
    }
}
