package unnamed;

/**
 * Key of an element type that stands under a more general base key: get and minusKey with this key
 * find the element under the base key and keep it only when the handler (a safe cast) accepts it.
 */
public final class ChainedDelegate implements ContextKey {
    // The topmost base key, the one the elements are stored under.
    public final ContextKey delegate;
    public final ResultTransformer handler;

    public ChainedDelegate(ContextKey baseKey, ResultTransformer safeCast) {
        this.handler = safeCast;
        this.delegate = baseKey instanceof ChainedDelegate ? ((ChainedDelegate) baseKey).delegate : baseKey;
    }
}
