package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks an IntRange upwards. The hasNext field is read directly by callers; nextInt returns the
 * plain int.
 */
public final class IntProgressionIterator implements Iterator<Integer> {
    public final int finalElement;
    public boolean hasNext;
    public int next;

    public IntProgressionIterator(int first, int last) {
        this.finalElement = last;
        this.hasNext = first <= last;
        this.next = this.hasNext ? first : last;
    }

    @Override
    public boolean hasNext() {
        return this.hasNext;
    }

    public int nextInt() {
        int value = this.next;
        // The last element clears hasNext instead of stepping, so last == Integer.MAX_VALUE does
        // not overflow.
        if (value == this.finalElement) {
            if (!this.hasNext) {
                throw new NoSuchElementException();
            }
            this.hasNext = false;
        } else {
            this.next++;
        }
        return value;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
