package unnamed;

/**
 * A joined room that is not the current session yet: its runtime and its proxy route.
 */
public final class PendingCall {
    public final mobile.Runtime runtime;
    public final Route route;

    public PendingCall(mobile.Runtime runtime, Route route) {
        this.runtime = runtime;
        this.route = route;
    }
}
