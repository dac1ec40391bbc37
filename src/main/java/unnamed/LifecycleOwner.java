package unnamed;

/**
 * Copy of androidx.lifecycle.LifecycleOwner: a component whose lifecycle is kept in a
 * LifecycleRegistry.
 */
public interface LifecycleOwner {
    LifecycleRegistry getLifecycle();
}
