package unnamed;

import java.util.Iterator;
import java.util.List;

import kotlin.sequences.Sequence;

/**
 * kind 0: the elements of a list as a lazy sequence; each iteration walks the list anew.
 */
public final class ListSequence implements Sequence {
    public final int kind;
    public final List list;

    public ListSequence(int kind, List list) {
        this.kind = kind;
        this.list = list;
    }

    @Override
    public Iterator iterator() {
        return this.list.iterator();
    }
}
