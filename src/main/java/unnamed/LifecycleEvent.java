/*
 * Lifecycle event kinds that the activity callbacks send to the registry.
 */
package unnamed;

public enum LifecycleEvent {
    ON_CREATE,
    ON_START,
    ON_RESUME,
    ON_PAUSE,
    ON_STOP,
    ON_DESTROY,
    ON_ANY;

    public static final LifecycleEventCompanion Companion = new LifecycleEventCompanion();
}
