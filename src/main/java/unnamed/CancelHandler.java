package unnamed;

/**
 * The node a parent job keeps for one child, which is also the child's handle to the parent.
 * Its own field job is the child; the inherited getJob() is the parent whose list holds the node.
 */
public final class CancelHandler extends JobHolderBase implements ParentHandle {
    public final AbstractJob job;

    public CancelHandler(AbstractJob child) {
        this.job = child;
    }

    // The parent is being cancelled: so is the child.
    @Override
    public void onError(Throwable cause) {
        this.job.parentCancelled(getJob());
    }

    @Override
    public boolean childCancelled(Throwable cause) {
        return getJob().handleException(cause);
    }
}
