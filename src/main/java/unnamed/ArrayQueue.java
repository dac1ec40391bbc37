package unnamed;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A first-in first-out queue whose size callers read as a field. Values are added at the end and
 * taken from the front; iteration runs front to back.
 */
public final class ArrayQueue implements Iterable {
    private final ArrayDeque elements = new ArrayDeque();
    public int size;

    public boolean isEmpty() {
        return this.size == 0;
    }

    public void addLast(Object element) {
        this.elements.addLast(element);
        this.size++;
    }

    // Throws NoSuchElementException when empty.
    public Object first() {
        if (this.size == 0) {
            throw new NoSuchElementException("ArrayDeque is empty.");
        }
        return this.elements.getFirst();
    }

    // Throws NoSuchElementException when empty.
    public Object removeFirst() {
        if (this.size == 0) {
            throw new NoSuchElementException("ArrayDeque is empty.");
        }
        this.size--;
        return this.elements.removeFirst();
    }

    // The iterator cannot remove, so size stays in step.
    @Override
    public Iterator iterator() {
        return Collections.unmodifiableCollection(this.elements).iterator();
    }
}
