/*
 * Keeps the most recent boolean outcomes, up to capacity, and reports whether at least threshold
 * of them are true. A threshold of zero or less makes record a no-op and isFull always false.
 * DEFAULT keeps the last 5 outcomes and trips at 4 true ones. EXCLUDED is a fixed set of two
 * names.
 */
package unnamed;

import java.util.Iterator;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class SlidingWindow {

    public final int capacity;

    public final int threshold;

    public final int timeoutMs;

    public final ArrayQueue window;

    public static final SlidingWindow DEFAULT = new SlidingWindow(4, 5, 10);

    public static final Set EXCLUDED = CollectionSets.setOf(new String[]{"video", "dns"});

    public SlidingWindow(int threshold, int capacity, int timeoutMs) {
        this.threshold = threshold;
        this.capacity = capacity;
        this.timeoutMs = timeoutMs;
        this.window = new ArrayQueue();
    }

    public final int countTrue() {
        ArrayQueue booleanDeque = this.window;
        int i = 0;
        if (booleanDeque == null || !booleanDeque.isEmpty()) {
            Iterator<Boolean> it = booleanDeque.iterator();
            while (it.hasNext()) {
                if (it.next().booleanValue()) {
                    i++;
                    // A negative count means the int wrapped past Integer.MAX_VALUE, which is
                    // reported as an overflow.
                    if (i < 0) {
                        CollectionsKt.throwCountOverflow();
                        throw null;
                    }
                }
            }
        }
        return i;
    }

    public final int getCapacity() {
        return this.capacity;
    }

    public final void record(boolean outcome) {
        if (this.threshold <= 0) {
            return;
        }
        ArrayQueue booleanDeque = this.window;
        booleanDeque.addLast(outcome);
        // Drops the oldest entries until size is within capacity; with capacity 5, a sixth record
        // keeps records 2 to 6.
        while (booleanDeque.size > this.capacity) {
            booleanDeque.removeFirst();
        }
        isFull();
    }

    // True once at least `threshold` of the recorded values are true.
    public final boolean isFull() {
        int i = this.threshold;
        return i > 0 && countTrue() >= i;
    }
}
