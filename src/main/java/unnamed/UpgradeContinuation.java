package unnamed;

public final class UpgradeContinuation extends ContinuationBase {

    public final RoomBoostController controller;

    public CallLock frame;

    public Object result;

    public int label;

    public UpgradeContinuation(RoomBoostController roomBoostController, CoroutineContinuation baseContinuation) {
        super(baseContinuation);
        this.controller = roomBoostController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label and keeps its low bits, then re-enters tryUpgrade with the
        // resumed result.
        this.label |= Integer.MIN_VALUE;
        return RoomBoostController.tryUpgrade(this.controller, this);
    }
}
