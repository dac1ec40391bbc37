package unnamed;

/**
 * Copy of androidx.lifecycle.LifecycleRegistry: the lifecycle state of one owner, moved by the
 * events handed to it. Nothing registers observers here, so an event only moves the state.
 */
public final class LifecycleRegistry {
    // The states in androidx order, from DESTROYED up to RESUMED.
    public static final int DESTROYED = 0;
    public static final int INITIALIZED = 1;
    public static final int CREATED = 2;
    public static final int STARTED = 3;
    public static final int RESUMED = 4;

    public final LifecycleOwner owner;

    public int state;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
        this.state = INITIALIZED;
    }

    /**
     * Moves to the state the event leads to. ON_ANY leads to no state and is refused.
     */
    public void handleLifecycleEvent(LifecycleEvent event) {
        switch (event) {
            case ON_CREATE:
            case ON_STOP:
                this.state = CREATED;
                break;
            case ON_START:
            case ON_PAUSE:
                this.state = STARTED;
                break;
            case ON_RESUME:
                this.state = RESUMED;
                break;
            case ON_DESTROY:
                this.state = DESTROYED;
                break;
            default:
                throw new IllegalArgumentException(event + " has no target state");
        }
    }
}
