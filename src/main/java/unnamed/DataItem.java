package unnamed;

/**
 * A value handed to a Dispatcher. No code reads any of its members, so it holds none.
 */
public final class DataItem {
}
