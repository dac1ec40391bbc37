/*
 * Holds a context of two or more elements as a chain whose left end is a single element. get walks
 * from the newest element leftward, fold visits elements oldest first, and minusKey rebuilds only
 * the part that changes.
 */
package unnamed;

/**
 * A context of several elements: the left part plus one element, kept as a left-leaning chain.
 */
public final class CombinedContext implements ContextProvider {
    public final ContextProvider left;
    public final JobBase element;

    public CombinedContext(ContextProvider left, JobBase element) {
        this.left = left;
        this.element = element;
    }

    @Override
    public JobBase get(ContextKey key) {
        CombinedContext cur = this;
        while (true) {
            JobBase found = cur.element.get(key);
            if (found != null) {
                return found;
            }
            ContextProvider next = cur.left;
            if (!(next instanceof CombinedContext)) {
                return next.get(key);
            }
            cur = (CombinedContext) next;
        }
    }

    @Override
    public Object fold(Object initial, SuspendTwoArgFunction operation) {
        return operation.invoke(this.left.fold(initial, operation), this.element);
    }

    @Override
    public ContextProvider minusKey(ContextKey key) {
        if (this.element.get(key) != null) {
            return this.left;
        }
        ContextProvider newLeft = this.left.minusKey(key);
        // The same left coming back means the key was absent, so this node is reused rather than
        // copied.
        if (newLeft == this.left) {
            return this;
        }
        // When the left becomes empty the lone element is the context itself: [A, B] minus A gives
        // just B.
        return newLeft == EmptyContext.INSTANCE ? this.element : new CombinedContext(newLeft, this.element);
    }

    @Override
    public String toString() {
        return "[" + fold("", new ContextCombiner(0)) + "]";
    }
}
