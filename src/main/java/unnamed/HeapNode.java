package unnamed;

/**
 * A task due at nanoTime, kept in a DelayedTaskHeap; earlier tasks sort first.
 */
public abstract class HeapNode implements Runnable, Comparable<HeapNode> {
    public long nanoTime;

    // Slot in the heap, or -1 when not in one.
    public int index = -1;

    public DelayedTaskHeap heap;

    public HeapNode(long nanoTime) {
        this.nanoTime = nanoTime;
    }

    public final void setHeap(DelayedTaskHeap heap) {
        this.heap = heap;
    }

    @Override
    public final int compareTo(HeapNode other) {
        long diff = this.nanoTime - other.nanoTime;
        return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
    }
}
