package unnamed;

/**
 * The handler a system channel is given, by kind; kind 8 belongs to a LocaleUpdater.
 */
public final class IndexedCallback {
    public final int kind;
    public final Object owner;

    public IndexedCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }
}
