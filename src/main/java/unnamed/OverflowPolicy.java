package unnamed;

/**
 * What a full channel does with one more element: the sender waits, or the oldest or the newest
 * element is dropped.
 */
public enum OverflowPolicy {
    SUSPEND,
    DROP_OLDEST,
    DROP_LATEST
}
