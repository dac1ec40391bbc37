package unnamed;

/** A source of one value, read each time. */
public interface ValueSupplier {
    Object get();
}
