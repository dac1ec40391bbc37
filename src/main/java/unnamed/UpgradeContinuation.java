/*
 * Suspended state for RoomBoostController.tryUpgrade. On resume it stores the result, sets the
 * sign bit of label and calls tryUpgrade again with itself.
 */
package unnamed;

public final class UpgradeContinuation extends ContinuationBase {

    public final RoomBoostController controller;

    public CallLock lock;

    public Object result;

    public int label;

    public UpgradeContinuation(RoomBoostController controller, CoroutineContinuation completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks the call as a resumption, separate from the state number held in the
        // lower bits.
        this.label |= Integer.MIN_VALUE;
        return RoomBoostController.tryUpgrade(this.controller, this);
    }
}
