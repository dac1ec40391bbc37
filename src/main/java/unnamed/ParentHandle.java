package unnamed;

/**
 * A child job's link to its parent: disposed when the child completes, and told when the child
 * fails.
 */
public interface ParentHandle extends Disposable {
    /**
     * Returns true when the parent takes care of the failure (or it is a plain cancellation).
     */
    boolean childCancelled(Throwable cause);
}
