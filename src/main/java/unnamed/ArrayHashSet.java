package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A set kept in two parallel arrays sorted by hash: hashes[i] is the hash of elements[i]. Lookups
 * go through SharedUtils.findIndex; iteration is in hash order. null is kept with hash 0.
 */
public final class ArrayHashSet extends AbstractSet {
    public int[] hashes = SelfUpdateUtils.EMPTY_INTS;
    public Object[] elements = SelfUpdateUtils.NO_ARGS;
    public int size;

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public boolean add(Object element) {
        int hash = element == null ? 0 : element.hashCode();
        int index = SharedUtils.findIndex(this, element, hash);
        if (index >= 0) {
            return false;
        }
        // A miss gives ~slot: the place that keeps the hashes sorted.
        index = ~index;
        int oldSize = this.size;
        if (oldSize >= this.hashes.length) {
            // Grows to 4, then 8, then by half again.
            int capacity = oldSize >= 8 ? oldSize + (oldSize >> 1) : oldSize >= 4 ? 8 : 4;
            int[] newHashes = new int[capacity];
            Object[] newElements = new Object[capacity];
            System.arraycopy(this.hashes, 0, newHashes, 0, oldSize);
            System.arraycopy(this.elements, 0, newElements, 0, oldSize);
            this.hashes = newHashes;
            this.elements = newElements;
        }
        if (index < oldSize) {
            System.arraycopy(this.hashes, index, this.hashes, index + 1, oldSize - index);
            System.arraycopy(this.elements, index, this.elements, index + 1, oldSize - index);
        }
        this.hashes[index] = hash;
        this.elements[index] = element;
        this.size = oldSize + 1;
        return true;
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {
            int next;

            @Override
            public boolean hasNext() {
                return this.next < ArrayHashSet.this.size;
            }

            @Override
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return ArrayHashSet.this.elements[this.next++];
            }
        };
    }
}
