/*
 * Empty ContextProvider singleton. Lookups find nothing, removing a key changes nothing and
 * folding returns the initial value. Adding another provider yields that provider unchanged.
 */
package unnamed;

import java.io.Serializable;

public final class EmptyContext implements ContextProvider, Serializable {

    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override // unnamed.ContextProvider
    public final JobBase get(ContextKey contextKey) {
        // getClass() only forces a NullPointerException on a null key; a non-null key always gets
        // null back.
        contextKey.getClass();
        return null;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override // unnamed.ContextProvider
    public final ContextProvider minusKey(ContextKey contextKey) {
        contextKey.getClass();
        return this;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }

    @Override // unnamed.ContextProvider
    public final Object fold(Object initial, SuspendTwoArgFunction operation) {
        return initial;
    }

    @Override // unnamed.ContextProvider
    public final ContextProvider plus(ContextProvider contextProvider) {
        // Empty plus c is c itself, so no combined object is built.
        contextProvider.getClass();
        return contextProvider;
    }
}
