package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * State of a job that is completing or being cancelled: its handler list, whether completion was
 * asked for, the first cause of a cancellation and the exceptions gathered so far. The exceptions
 * are read and changed only under the lock of this object.
 */
public final class Step implements StatusProvider {
    public final State list;

    private volatile boolean completing;

    private volatile Throwable rootCause;

    // null, one Throwable, an ArrayList of them, or SharedUtils.SEALED once final.
    private Object exceptions;

    public Step(State list, boolean completing, Throwable rootCause) {
        this.list = list;
        this.completing = completing;
        this.rootCause = rootCause;
    }

    @Override
    public State getState() {
        return this.list;
    }

    // Active only while nothing has cancelled it.
    @Override
    public boolean isRunning() {
        return this.rootCause == null;
    }

    // True once the job is being cancelled.
    public boolean isPending() {
        return this.rootCause != null;
    }

    public boolean isCompleting() {
        return this.completing;
    }

    public void setCompleting() {
        this.completing = true;
    }

    public Throwable getRootCause() {
        return this.rootCause;
    }

    public boolean isSealed() {
        return this.exceptions == SharedUtils.SEALED;
    }

    /**
     * Takes all exceptions gathered (with proposed last, unless it is the root cause) and seals the
     * state so that no more are added.
     */
    public List<Throwable> sealLocked(Throwable proposed) {
        ArrayList<Throwable> list;
        Object held = this.exceptions;
        if (held == null) {
            list = new ArrayList<>(4);
        } else if (held instanceof Throwable) {
            list = new ArrayList<>(4);
            list.add((Throwable) held);
        } else if (held instanceof ArrayList) {
            list = (ArrayList<Throwable>) held;
        } else {
            throw new IllegalStateException("State is " + held);
        }
        Throwable root = this.rootCause;
        if (root != null) {
            list.add(0, root);
        }
        if (proposed != null && !proposed.equals(root)) {
            list.add(proposed);
        }
        this.exceptions = SharedUtils.SEALED;
        return list;
    }

    /**
     * The first exception becomes the root cause; later ones are kept beside it.
     */
    public void addExceptionLocked(Throwable exception) {
        Throwable root = this.rootCause;
        if (root == null) {
            this.rootCause = exception;
            return;
        }
        if (exception == root) {
            return;
        }
        Object held = this.exceptions;
        if (held == null) {
            this.exceptions = exception;
        } else if (held instanceof Throwable) {
            if (exception == held) {
                return;
            }
            ArrayList<Throwable> list = new ArrayList<>(4);
            list.add((Throwable) held);
            list.add(exception);
            this.exceptions = list;
        } else if (held instanceof ArrayList) {
            ((ArrayList<Throwable>) held).add(exception);
        } else {
            throw new IllegalStateException("State is " + held);
        }
    }
}
