package unnamed;

public abstract class SemaphoreConstants {
    public static final NamedSymbol brokenState;
    public static final NamedSymbol cancelledState;
    public static final NamedSymbol permitState;
    public static final NamedSymbol takenState;
    /**
     * Both limits are read once, at class load, from the named system properties.
     */
    public static final int maxSpinCycles = SelfUpdateUtils.getIntProperty(100, 12, "kotlinx.coroutines.semaphore.maxSpinCycles");
    public static final int segmentSize = SelfUpdateUtils.getIntProperty(16, 12, "kotlinx.coroutines.semaphore.segmentSize");

    static {
        // Four distinct state markers, each created once at class load.
        permitState = new NamedSymbol(3, "PERMIT");
        takenState = new NamedSymbol(3, "TAKEN");
        brokenState = new NamedSymbol(3, "BROKEN");
        cancelledState = new NamedSymbol(3, "CANCELLED");
    }
}
