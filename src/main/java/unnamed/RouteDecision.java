package unnamed;

/**
 * One package's route: direct (past the tunnel) or not, the reason shown to the person, and
 * whether a direct package is pinned (kept out of the call list). source tells where the decision
 * came from: 8 the person's own saved choice, 12 a fixed rule, 4 a trait found in the package.
 */
public final class RouteDecision {
    public final boolean direct;
    public final String why;
    public final boolean pinned;
    // The decision is the person's own choice, not one the app made.
    public final boolean person;

    public RouteDecision(boolean direct, String why, boolean pinned, int source) {
        this.direct = direct;
        this.why = why;
        this.pinned = pinned;
        this.person = source == 8;
    }
}
