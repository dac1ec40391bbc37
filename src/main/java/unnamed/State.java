package unnamed;

/**
 * The list of handlers of a job, kept as its state (or inside it) once a job has more than one
 * handler. Adding takes the list's lock and can be closed per kind of handler; removing is
 * lock-free (JobHolderBase.dispose).
 */
public final class State extends AbstractNode implements StatusProvider {
    // Permission bits for addLast and close.
    public static final int ON_COMPLETION = 1;
    public static final int CHILD = 2;
    public static final int CANCELLATION = 4;

    private volatile boolean active;

    // Bits of the kinds of handler that may no longer be added; guarded by this.
    private int closedFor;

    public State(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isRunning() {
        return this.active;
    }

    @Override
    public State getState() {
        return this;
    }

    /**
     * Makes a list of a job that was not started yet active; false when it already was.
     */
    public synchronized boolean activate() {
        if (this.active) {
            return false;
        }
        this.active = true;
        return true;
    }

    /**
     * Links node in at the end, unless the list was closed for one of the permission bits.
     */
    public synchronized boolean addLast(AbstractNode node, int permission) {
        if ((this.closedFor & permission) != 0) {
            return false;
        }
        while (true) {
            AbstractNode last = findLast();
            node._prev = last;
            node._next = this;
            if (nextUpdater.compareAndSet(last, this, node)) {
                this._prev = node;
                return true;
            }
        }
    }

    public synchronized void close(int permission) {
        this.closedFor |= permission;
    }

    // The last live node (or this head), unlinking removed nodes on the way.
    private AbstractNode findLast() {
        AbstractNode cur = this;
        while (true) {
            Object next = cur._next;
            if (next instanceof RemovedEntry) {
                // cur was removed meanwhile: start again from the head.
                cur = this;
                continue;
            }
            if (next == this) {
                return cur;
            }
            AbstractNode node = (AbstractNode) next;
            Object after = node._next;
            if (after instanceof RemovedEntry) {
                AbstractNode successor = ((RemovedEntry) after).value;
                if (nextUpdater.compareAndSet(cur, node, successor)) {
                    successor._prev = cur;
                }
                continue;
            }
            cur = node;
        }
    }
}
