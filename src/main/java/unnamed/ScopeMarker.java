package unnamed;

/**
 * Marks the frame where a walk up the suspended frames of a coroutine stops: the coroutine that
 * a dispatched withContext started.
 */
public interface ScopeMarker extends Copyable {
}
