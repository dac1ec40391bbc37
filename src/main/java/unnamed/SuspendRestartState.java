package unnamed;

public final class SuspendRestartState extends ContinuationBase {
   public Object result;

   public int label;

   public JobState job;

   public SuspendRestartState(CoroutineContinuation completion) {
      super(completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Sets the high bit of label, flagging a resumed call, before re-entering awaitProducerClose with
      // this state.
      this.label |= Integer.MIN_VALUE;
      return SelfUpdateUtils.awaitProducerClose(null, null, this);
   }
}
