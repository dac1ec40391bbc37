package unnamed;

/**
 * Copy of androidx.lifecycle.Lifecycle.Event.Companion, the type of LifecycleEvent.Companion. No
 * caller uses any of its members, so it holds none.
 */
public final class LifecycleEventCompanion {
}
