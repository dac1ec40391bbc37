/*
 * Waits for a job's children one after another. When fired, it attaches a new copy of itself to
 * the next child and returns. Only when no child is left does it compute the target's final state
 * from the step and value and call afterCompletion.
 */
package unnamed;

public final class ChainedCompletion extends JobHolderBase {
    public final AbstractJob target;
    public final CancelHandler next;
    public final Step request;
    public final Object value;

    public ChainedCompletion(AbstractJob abstractJob, Step step, CancelHandler cancelHandler, Object obj) {
        this.target = abstractJob;
        this.request = step;
        this.next = cancelHandler;
        this.value = obj;
    }

    @Override
    public final void onError(Throwable th) {
        CancelHandler child = AbstractJob.nextChild(this.next);
        AbstractJob abstractJob = this.target;
        Step step = this.request;
        Object obj = this.value;
        // Wait on the next child that is still running; finish only once none is left.
        while (child != null) {
            // Any result other than Status.NONE ends this handler, leaving the new copy to
            // continue. NONE moves the loop on to the following child.
            if (SelfUpdateUtils.invokeOnCompletion(child.job, false, new ChainedCompletion(abstractJob, step, child, obj), 1) != Status.NONE) {
                return;
            }
            child = AbstractJob.nextChild(child);
        }
        obj = abstractJob.completeState(step, obj);
        abstractJob.afterCompletion(obj);
    }
}
