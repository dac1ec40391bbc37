package unnamed;

/**
 * One element of a context; on its own it is also a context holding just itself.
 */
public interface JobBase extends ContextProvider {
    ContextKey getKey();

    @Override
    default JobBase get(ContextKey key) {
        return getKey() == key ? this : null;
    }

    @Override
    default Object fold(Object initial, SuspendTwoArgFunction operation) {
        return operation.invoke(initial, this);
    }

    @Override
    default ContextProvider minusKey(ContextKey key) {
        return getKey() == key ? EmptyContext.INSTANCE : this;
    }
}
