package unnamed;

/**
 * The ints from first to last, both included, in steps of 1. A last below first makes the range
 * empty.
 */
public final class IntRange implements Iterable<Integer> {
    public final int first;
    public final int last;

    public IntRange(int first, int last) {
        this.first = first;
        this.last = last;
    }

    @Override
    public IntProgressionIterator iterator() {
        return new IntProgressionIterator(this.first, this.last);
    }

    @Override
    public String toString() {
        return this.first + ".." + this.last;
    }
}
