package unnamed;

/**
 * A fresh marker object; DeferredProvider variant 3 makes one per call.
 */
public final class Placeholder {
}
