package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class SegmentUpdaters {
    // The next link of a LinkedSegment.
    public static final AtomicReferenceFieldUpdater NEXT_UPDATER = AtomicReferenceFieldUpdater.newUpdater(LinkedSegment.class, Object.class, "_next");
}
