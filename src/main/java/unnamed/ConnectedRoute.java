package unnamed;

/**
 * The winner of a room race: its index in the race's room list and its proxy route.
 */
public final class ConnectedRoute {
    public final int index;
    public final Route route;

    public ConnectedRoute(int index, Route route) {
        this.index = index;
        this.route = route;
    }
}
