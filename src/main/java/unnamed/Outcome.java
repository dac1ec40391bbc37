package unnamed;

/**
 * A step's result: the new value, whether to report it, and the text added to the report.
 */
public final class Outcome {
    public final Object value;
    public final boolean report;
    public final Object extra;

    public Outcome(Object value, boolean report, Object extra) {
        this.value = value;
        this.report = report;
        this.extra = extra;
    }
}
