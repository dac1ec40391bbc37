package unnamed;

/**
 * Marker element, its own key, that a coroutine started without dispatch adds to its context so
 * that a resumed frame can find it and restore the thread state it saved.
 */
public final class JobKey implements JobBase, ContextKey {
    public static final JobKey KEY = new JobKey();

    @Override
    public ContextKey getKey() {
        return this;
    }
}
