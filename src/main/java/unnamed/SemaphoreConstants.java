/*
 * Holds shared state markers and two tuning values for semaphores. The markers are four distinct
 * FoldEnum instances named PERMIT, TAKEN, BROKEN and CANCELLED. Spin-cycle and segment-size limits
 * are read once under kotlinx.coroutines.semaphore keys.
 */
package unnamed;

public abstract class SemaphoreConstants {
    public static final FoldEnum brokenState;
    public static final FoldEnum cancelledState;
    public static final FoldEnum permitState;
    public static final FoldEnum takenState;
    public static final int maxSpinCycles = SelfUpdateUtils.getIntProperty(100, 12, "kotlinx.coroutines.semaphore.maxSpinCycles");
    public static final int segmentSize = SelfUpdateUtils.getIntProperty(16, 12, "kotlinx.coroutines.semaphore.segmentSize");

    static {
        permitState = new FoldEnum(3, "PERMIT");
        takenState = new FoldEnum(3, "TAKEN");
        brokenState = new FoldEnum(3, "BROKEN");
        cancelledState = new FoldEnum(3, "CANCELLED");
    }
}
