package unnamed;

/**
 * The outcome of one join in a room race. A null route is a failure: failure is the core's raw
 * message, error its short description, detail the milliseconds the join took.
 */
public final class JoinResult {
    public final int index;
    public final Route route;
    public final String failure;
    public final String error;
    public final Long detail;

    public JoinResult(int index, Route route, String failure, String error, Long detail) {
        this.index = index;
        this.route = route;
        this.failure = failure;
        this.error = error;
        this.detail = detail;
    }
}
