package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Node of a lock-free list whose head is a State. A node is removed once its next link is swapped
 * for a RemovedEntry holding the former successor; from then on that link never changes. A node
 * whose next is itself was never added to a list.
 */
public class AbstractNode {
    public static final AtomicReferenceFieldUpdater nextUpdater = AtomicReferenceFieldUpdater.newUpdater(AbstractNode.class, Object.class, "_next");
    public static final AtomicReferenceFieldUpdater removedUpdater = AtomicReferenceFieldUpdater.newUpdater(AbstractNode.class, RemovedEntry.class, "_removedRef");

    volatile Object _next = this;

    // The node before this one when it was linked in; only a hint, removed nodes are skipped.
    volatile AbstractNode _prev = this;

    volatile RemovedEntry _removedRef;

    public final Object peekNext() {
        return this._next;
    }

    public final boolean isRemoved() {
        return this._next instanceof RemovedEntry;
    }

    /**
     * The node after this one; for a removed node, the one that followed it when it was removed.
     */
    public final AbstractNode nextNode() {
        Object next = this._next;
        return next instanceof RemovedEntry ? ((RemovedEntry) next).value : (AbstractNode) next;
    }

    /**
     * Called on the successor of a node just removed: links the live node before the removed ones
     * straight to this one. If that node changed meanwhile, the next walk of the list unlinks them.
     */
    public final void detach() {
        AbstractNode first = null;
        AbstractNode live = this._prev;
        while (live != this && live.isRemoved()) {
            first = live;
            live = live._prev;
        }
        if (first != null && nextUpdater.compareAndSet(live, first, this)) {
            this._prev = live;
        }
    }
}
