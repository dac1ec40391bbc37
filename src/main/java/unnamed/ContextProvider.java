package unnamed;

/**
 * An immutable set of elements, each stored under its own key (the coroutine context).
 */
public interface ContextProvider {
    JobBase get(ContextKey key);

    Object fold(Object initial, SuspendTwoArgFunction operation);

    ContextProvider minusKey(ContextKey key);

    /**
     * Elements of the given context replace those of this one under the same key; the empty
     * context adds nothing.
     */
    default ContextProvider plus(ContextProvider context) {
        return context == EmptyContext.INSTANCE ? this : (ContextProvider) context.fold(this, new ContextCombiner(1));
    }
}
