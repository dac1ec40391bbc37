package unnamed;

/**
 * Key of an element in a ContextProvider. Keys are compared by identity.
 */
public interface ContextKey {
}
