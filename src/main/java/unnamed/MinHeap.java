/*
 * An array-backed binary min-heap of nodes in which each node records its own array slot, so a
 * node can be removed from the middle by its index. enqueue appends a node and sifts it up.
 * removeAt moves the last node into the gap and sifts it up or down. The size lives in a volatile
 * field that an atomic updater also targets.
 */
package unnamed;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class MinHeap {
    public static final AtomicIntegerFieldUpdater sizeUpdater = AtomicIntegerFieldUpdater.newUpdater(MinHeap.class, "_size$volatile");

    public HeapNode[] items;

    private volatile int _size$volatile;

    /**
     * Array slots and index fields are updated together, so each node's index keeps naming its
     * slot.
     */
    public final void swap(int i, int j) {
        HeapNode[] heapNodeArr = this.items;
        HeapNode first = heapNodeArr[j];
        HeapNode second = heapNodeArr[i];
        heapNodeArr[i] = first;
        heapNodeArr[j] = second;
        first.index = i;
        second.index = j;
    }

    public final void siftUp(int startIndex) {
        while (startIndex > 0) {
            HeapNode[] heapNodeArr = this.items;
            // The parent of slot i is (i - 1) / 2, so slots 3 and 4 both have parent 1. The loop
            // stops at a parent that is not larger, so equal keys never swap.
            int parentIndex = (startIndex - 1) / 2;
            HeapNode heapNode = heapNodeArr[parentIndex];
            HeapNode heapNode2 = heapNodeArr[startIndex];
            if (heapNode.compareTo(heapNode2) <= 0) {
                break;
            }
            swap(startIndex, parentIndex);
            startIndex = parentIndex;
        }
    }

    public final HeapNode removeAt(int index) {
        HeapNode[] items = this.items;
        _size$volatile--;
        // Removing the last slot skips all reordering.
        if (index < _size$volatile) {
            // Move the last element into the freed slot, then restore the heap order.
            swap(index, _size$volatile);
            int parentIndex = (index - 1) / 2;
            boolean movedUp = false;
            // Slot 0 has no parent, so a node there can only sift down.
            if (index > 0) {
                HeapNode heapNode = items[index];
                HeapNode item = items[parentIndex];
                if (heapNode.compareTo(item) < 0) {
                    swap(index, parentIndex);
                    siftUp(parentIndex);
                    movedUp = true;
                }
            }
            if (!movedUp) {
                while (true) {
                    int leftChildIndex = (index * 2) + 1;
                    if (leftChildIndex >= _size$volatile) {
                        break;
                    }
                    HeapNode[] heapNodeArr = this.items;
                    int rightChildIndex = (2 * index) + 2;
                    if (rightChildIndex < _size$volatile) {
                        HeapNode heapNode2 = heapNodeArr[rightChildIndex];
                        HeapNode heapNode3 = heapNodeArr[leftChildIndex];
                        // The right child replaces the left only when it is strictly smaller, so
                        // ties go left.
                        if (heapNode2.compareTo(heapNode3) < 0) {
                            leftChildIndex = rightChildIndex;
                        }
                    }
                    HeapNode heapNode4 = heapNodeArr[index];
                    HeapNode heapNode5 = heapNodeArr[leftChildIndex];
                    if (heapNode4.compareTo(heapNode5) <= 0) {
                        break;
                    }
                    swap(index, leftChildIndex);
                    index = leftChildIndex;
                }
            }
        }
        // After any swap, the removed node sits at the old last slot. That slot is cleared and the
        // node is detached with index -1.
        HeapNode removed = items[_size$volatile];
        removed.setHeap(null);
        removed.index = -1;
        items[_size$volatile] = null;
        return removed;
    }

    public final void enqueue(HeapNode node) {
        // The cast means only a DelayedTaskHeap instance can enqueue without failing; the node is
        // attached before it is placed.
        node.setHeap((DelayedTaskHeap) this);
        HeapNode[] heapNodeArr = this.items;
        if (heapNodeArr == null) {
            // Capacity starts at 4 and doubles when full; for example, a fifth node grows the
            // array to 8.
            items = new HeapNode[4];
            heapNodeArr = this.items;
        } else if (_size$volatile >= heapNodeArr.length) {
            items = (HeapNode[]) Arrays.copyOf(heapNodeArr, _size$volatile * 2);
            heapNodeArr = this.items;
        }
        heapNodeArr[_size$volatile] = node;
        node.index = _size$volatile;
        _size$volatile++;
        siftUp(_size$volatile - 1);
    }
}
