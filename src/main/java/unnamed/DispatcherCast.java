package unnamed;

/**
 * Safe cast of a context element to a dispatcher: anything else gives null.
 */
public final class DispatcherCast implements ResultTransformer {
    public static final DispatcherCast INSTANCE = new DispatcherCast();

    @Override
    public Object transform(Object element) {
        return element instanceof DispatcherBase ? element : null;
    }
}
