/*
 * Base for a completion-handler node linked into an AbstractJob. dispose removes the handler
 * either from the job's state, when it is the job's only handler, or from the node list through
 * compare-and-set on the links. The job field must be set before getJob, dispose or toString are
 * called, because getJob throws UninitializedPropertyAccessException while it is null.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.UninitializedPropertyAccessException;

public abstract class JobHolderBase extends AbstractNode implements CompletionHandler, Disposable, StatusProvider {
    public AbstractJob job;

    // True for a handler told as soon as the job starts cancelling, not only when it completes.
    public boolean onCancelling;

    @Override
    public final void dispose() {
        AbstractJob job = getJob();
        // The outer loop re-reads the job state whenever a compare-and-set lost to a concurrent
        // change.
        while (true) {
            Object state = job.currentState();
            boolean isNode = state instanceof JobHolderBase;
            if (!isNode) {
                // A state that is not a StatusProvider, or whose getState() is null, holds no
                // linked handlers, so there is nothing to remove.
                if (!(state instanceof StatusProvider) || ((StatusProvider) state).getState() == null) {
                    return;
                }
                while (true) {
                    Object next = peekNext();
                    // A successor that is already a removed marker, or a link pointing back to
                    // this node, means this node is no longer linked.
                    if (next instanceof RemovedEntry) {
                        return;
                    }
                    if (next == this) {
                        return;
                    }
                    next.getClass();
                    AbstractNode nextNode = (AbstractNode) next;
                    AtomicReferenceFieldUpdater removedUpdater = AbstractNode.removedUpdater;
                    // The marker is cached per node, so repeated attempts reuse one RemovedEntry
                    // instead of allocating new ones.
                    RemovedEntry removedEntry = (RemovedEntry) removedUpdater.get(nextNode);
                    if (removedEntry == null) {
                        removedEntry = new RemovedEntry(nextNode);
                        removedUpdater.set(nextNode, removedEntry);
                    }
                    AtomicReferenceFieldUpdater nextUpdater;
                    do {
                        nextUpdater = AbstractNode.nextUpdater;
                        // The swap succeeds only while this node's next link still points at the
                        // same successor. On success the successor is detached and dispose ends.
                        if (nextUpdater.compareAndSet(this, next, removedEntry)) {
                            nextNode.detach();
                            return;
                        }
                    } while (nextUpdater.get(this) == next);
                }
            } else {
                // The state holds a single handler. Only when it is this one is it swapped for
                // TRUE_FLAG; otherwise this node is not in the state and dispose ends.
                if (state != this) {
                    return;
                }
                AtomicReferenceFieldUpdater stateUpdater = AbstractJob.stateUpdater;
                do {
                    if (stateUpdater.compareAndSet(job, state, SharedUtils.TRUE_FLAG)) {
                        return;
                    }
                } while (stateUpdater.get(job) == state);
            }
        }
    }

    @Override // unnamed.StatusProvider
    public final State getState() {
        return null;
    }

    public final AbstractJob getJob() {
        AbstractJob abstractJob = this.job;
        if (abstractJob != null) {
            return abstractJob;
        }
        UninitializedPropertyAccessException exception = new UninitializedPropertyAccessException("lateinit property job has not been initialized");
        SelfUpdateUtils.dropStackFramesThrough(exception, SelfUpdateUtils.class.getName());
        throw exception;
    }

    @Override // unnamed.StatusProvider
    public final boolean isRunning() {
        // A handler node always reports itself as running.
        return true;
    }

    @Override
    public final String toString() {
        // Produces a form such as SimpleName@hex[job@hex]. It throws if job is unset, because it
        // goes through getJob.
        return getClass().getSimpleName() + '@' + SharedUtils.identityHex(this) + "[job@" + SharedUtils.identityHex(getJob()) + ']';
    }
}
