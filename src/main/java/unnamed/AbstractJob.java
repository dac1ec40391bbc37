package unnamed;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A job: work with a life cycle (new, active, cancelling, completing, completed), a parent and
 * children. Its whole state is one reference, changed only by compare-and-set:
 * - an EmptyState: no handlers (SharedUtils.FALSE_FLAG not started, TRUE_FLAG active);
 * - a JobHolderBase: exactly one handler;
 * - a State: a list of handlers;
 * - a Step: cancelling or completing, with its list;
 * - anything else: final. A job that failed or was cancelled ends in an ExceptionalResult; a final
 *   value that is itself a StatusProvider is boxed in a StateBox.
 * A job completes only after all its children did, and a failed child cancels its parent unless
 * the parent says otherwise (handleException).
 */
public class AbstractJob implements CancellableJob {
    public static final AtomicReferenceFieldUpdater stateUpdater = AtomicReferenceFieldUpdater.newUpdater(AbstractJob.class, Object.class, "_state");
    public static final AtomicReferenceFieldUpdater PARENT_HANDLE = AtomicReferenceFieldUpdater.newUpdater(AbstractJob.class, Object.class, "_parentHandle");

    private volatile Object _state;

    // A ParentHandle: the link to the parent, Status.NONE without one.
    private volatile Object _parentHandle;

    public AbstractJob(boolean active) {
        this._state = active ? SharedUtils.TRUE_FLAG : SharedUtils.FALSE_FLAG;
    }

    @Override
    public final ContextKey getKey() {
        return VpnSessionGuard.KEY;
    }

    public final Object currentState() {
        return this._state;
    }

    public final Object getState() {
        return this._state;
    }

    /**
     * Makes this job a child of parent (starting the parent if it was not started yet). A null
     * parent leaves the job without one.
     */
    public final void initParentJob(CancellableJob parent) {
        if (parent == null) {
            this._parentHandle = Status.NONE;
            return;
        }
        AbstractJob parentJob = (AbstractJob) parent;
        parentJob.start();
        ParentHandle handle = parentJob.attachChild(this);
        this._parentHandle = handle;
        // Completed meanwhile: the parent need not keep the link.
        if (isCompleted()) {
            handle.dispose();
            this._parentHandle = Status.NONE;
        }
    }

    @Override
    public final boolean isActive() {
        Object state = this._state;
        return state instanceof StatusProvider && ((StatusProvider) state).isRunning();
    }

    public final boolean isCompleted() {
        return !(this._state instanceof StatusProvider);
    }

    /**
     * Starts a job created not active; false when it already was started (or is complete).
     */
    public final boolean start() {
        while (true) {
            Object state = this._state;
            if (state instanceof EmptyState) {
                if (((EmptyState) state).isActive) {
                    return false;
                }
                if (stateUpdater.compareAndSet(this, state, SharedUtils.TRUE_FLAG)) {
                    return true;
                }
            } else if (state instanceof State) {
                return ((State) state).activate();
            } else {
                return false;
            }
        }
    }

    // ------------------------------------------------------------------ completion

    /**
     * Completes the job with proposedUpdate (a value, or an ExceptionalResult). Returns the final
     * state, or COMPLETING_WAITING_CHILDREN when the job waits for its children and completes
     * later from their handlers.
     */
    public final Object makeCompletingOnce(Object proposedUpdate) {
        while (true) {
            Object result = tryMakeCompleting(this._state, proposedUpdate);
            if (result == SharedUtils.COMPLETING_ALREADY) {
                throw new IllegalStateException("Job " + this + " is already complete or completing, but is being completed with " + proposedUpdate,
                        proposedUpdate instanceof ExceptionalResult ? ((ExceptionalResult) proposedUpdate).cause : null);
            }
            if (result != SharedUtils.COMPLETING_RETRY) {
                return result;
            }
        }
    }

    private Object tryMakeCompleting(Object state, Object proposedUpdate) {
        if (!(state instanceof StatusProvider)) {
            return SharedUtils.COMPLETING_ALREADY;
        }
        // No list, no children and no failure: the state goes final in one step.
        if ((state instanceof EmptyState || state instanceof JobHolderBase) && !(state instanceof CancelHandler)
                && !(proposedUpdate instanceof ExceptionalResult)) {
            return tryFinalizeSimpleState((StatusProvider) state, proposedUpdate) ? proposedUpdate : SharedUtils.COMPLETING_RETRY;
        }
        StatusProvider incomplete = (StatusProvider) state;
        State list = listOf(incomplete);
        if (list == null) {
            return SharedUtils.COMPLETING_RETRY;
        }
        Step finishing = state instanceof Step ? (Step) state : new Step(list, false, null);
        Throwable notifyRootCause;
        synchronized (finishing) {
            if (finishing.isCompleting()) {
                return SharedUtils.COMPLETING_ALREADY;
            }
            finishing.setCompleting();
            if (finishing != state && !stateUpdater.compareAndSet(this, state, finishing)) {
                return SharedUtils.COMPLETING_RETRY;
            }
            boolean wasCancelling = finishing.isPending();
            if (proposedUpdate instanceof ExceptionalResult) {
                finishing.addExceptionLocked(((ExceptionalResult) proposedUpdate).cause);
            }
            notifyRootCause = wasCancelling ? null : finishing.getRootCause();
        }
        if (notifyRootCause != null) {
            notifyCancelling(list, notifyRootCause);
        }
        if (tryWaitForChild(finishing, nextChild(list), proposedUpdate)) {
            return SharedUtils.COMPLETING_WAITING_CHILDREN;
        }
        // No more children may join; look once more for one that joined meanwhile.
        list.close(State.CHILD);
        if (tryWaitForChild(finishing, nextChild(list), proposedUpdate)) {
            return SharedUtils.COMPLETING_WAITING_CHILDREN;
        }
        return completeState(finishing, proposedUpdate);
    }

    private boolean tryFinalizeSimpleState(StatusProvider state, Object update) {
        if (!stateUpdater.compareAndSet(this, state, box(update))) {
            return false;
        }
        onCompleted(update);
        completeStateFinalization(state, update);
        return true;
    }

    // True when a still running child got a handler that goes on with the completion.
    private boolean tryWaitForChild(Step state, CancelHandler child, Object proposedUpdate) {
        while (child != null) {
            if (child.job.invokeOnCompletionInternal(false, false, new ChainedCompletion(this, state, child, proposedUpdate)) != Status.NONE) {
                return true;
            }
            child = nextChild(child);
        }
        return false;
    }

    /**
     * The next child after node in its list that is not removed, or null at the end of the list.
     */
    public static CancelHandler nextChild(AbstractNode node) {
        AbstractNode cur = node;
        while (true) {
            cur = cur.nextNode();
            if (cur instanceof State) {
                return null;
            }
            if (cur instanceof CancelHandler && !cur.isRemoved()) {
                return (CancelHandler) cur;
            }
        }
    }

    /**
     * Puts the completing job into its final state and tells its parent and handlers. Returns
     * that state.
     */
    public final Object completeState(Step state, Object proposedUpdate) {
        Throwable proposedException = proposedUpdate instanceof ExceptionalResult ? ((ExceptionalResult) proposedUpdate).cause : null;
        Throwable finalException;
        synchronized (state) {
            List<Throwable> exceptions = state.sealLocked(proposedException);
            finalException = finalRootCause(state, exceptions);
            if (finalException != null) {
                addSuppressed(finalException, exceptions);
            }
        }
        Object finalState = finalException == null || finalException == proposedException ? proposedUpdate : new ExceptionalResult(finalException, false);
        if (finalException != null) {
            // Handled when the parent takes the failure, or this job deals with it itself.
            if (cancelParent(finalException) || handleJobException(finalException)) {
                ((ExceptionalResult) finalState).makeHandled();
            }
        }
        onCompleted(finalState);
        stateUpdater.compareAndSet(this, state, box(finalState));
        completeStateFinalization(state, finalState);
        return finalState;
    }

    // A failure wins over cancellations; among cancellations the first one counts.
    private Throwable finalRootCause(Step state, List<Throwable> exceptions) {
        if (exceptions.isEmpty()) {
            return state.isPending() ? new JobCancellation(nameString(), null, this) : null;
        }
        for (Throwable exception : exceptions) {
            if (!(exception instanceof CancellationException)) {
                return exception;
            }
        }
        Throwable first = exceptions.get(0);
        if (first instanceof TaskTimeoutException) {
            for (Throwable exception : exceptions) {
                if (exception != first && exception instanceof TaskTimeoutException) {
                    return exception;
                }
            }
        }
        return first;
    }

    private static void addSuppressed(Throwable rootCause, List<Throwable> exceptions) {
        if (exceptions.size() <= 1) {
            return;
        }
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable exception : exceptions) {
            if (exception != rootCause && !(exception instanceof CancellationException) && seen.add(exception)) {
                rootCause.addSuppressed(exception);
            }
        }
    }

    private static Object box(Object state) {
        return state instanceof StatusProvider ? new StateBox((StatusProvider) state) : state;
    }

    private void completeStateFinalization(StatusProvider state, Object update) {
        ParentHandle parent = (ParentHandle) this._parentHandle;
        if (parent != null) {
            parent.dispose();
            this._parentHandle = Status.NONE;
        }
        Throwable cause = update instanceof ExceptionalResult ? ((ExceptionalResult) update).cause : null;
        if (state instanceof JobHolderBase) {
            try {
                ((JobHolderBase) state).onError(cause);
            } catch (Throwable ex) {
                onCancel(handlerException(state, ex));
            }
            return;
        }
        State list = state.getState();
        if (list != null) {
            list.close(State.ON_COMPLETION);
            notifyHandlers(list, cause, false);
        }
    }

    // ------------------------------------------------------------------ cancellation

    @Override
    public void cancel(CancellationException cause) {
        cancelWith(cause != null ? cause : new JobCancellation(nameString(), null, this));
    }

    public void cancelWith(CancellationException cause) {
        cancelImpl(cause);
    }

    public final boolean cancelCoroutine(Throwable cause) {
        return cancelImpl(cause);
    }

    // Called by the parent's handler when the parent is cancelled.
    public final void parentCancelled(AbstractJob parent) {
        cancelImpl(parent);
    }

    /**
     * A child failed with cause. A plain cancellation of a child does not touch the parent; any
     * other failure cancels it. Returns whether the failure is taken care of here.
     */
    public boolean handleException(Throwable cause) {
        if (cause instanceof CancellationException) {
            return true;
        }
        return cancelImpl(cause) && handlesException();
    }

    // Whether this job takes care of its children's failures.
    public boolean handlesException() {
        return true;
    }

    // Whether cancelling also completes the job, as for a job without a body.
    public boolean onCancelComplete() {
        return false;
    }

    // A failure no parent took: true when this job dealt with it (for example reported it).
    public boolean handleJobException(Throwable exception) {
        return false;
    }

    // A scope coroutine's failure goes to its caller, not to a parent.
    public boolean isScopedCoroutine() {
        return false;
    }

    // cause: null (a plain cancel), a Throwable, or the cancelled parent job.
    final boolean cancelImpl(Object cause) {
        Object finalState = SharedUtils.COMPLETING_ALREADY;
        if (onCancelComplete()) {
            finalState = cancelMakeCompleting(cause);
            if (finalState == SharedUtils.COMPLETING_WAITING_CHILDREN) {
                return true;
            }
        }
        if (finalState == SharedUtils.COMPLETING_ALREADY) {
            finalState = makeCancelling(cause);
        }
        if (finalState == SharedUtils.COMPLETING_ALREADY || finalState == SharedUtils.COMPLETING_WAITING_CHILDREN) {
            return true;
        }
        if (finalState == SharedUtils.TOO_LATE_TO_CANCEL) {
            return false;
        }
        afterCompletion(finalState);
        return true;
    }

    private Object cancelMakeCompleting(Object cause) {
        while (true) {
            Object state = this._state;
            if (!(state instanceof StatusProvider) || (state instanceof Step && ((Step) state).isCompleting())) {
                return SharedUtils.COMPLETING_ALREADY;
            }
            Object result = tryMakeCompleting(state, new ExceptionalResult(causeException(cause), false));
            if (result != SharedUtils.COMPLETING_RETRY) {
                return result;
            }
        }
    }

    private Object makeCancelling(Object cause) {
        Throwable causeException = null;
        while (true) {
            Object state = this._state;
            if (state instanceof Step) {
                Step finishing = (Step) state;
                Throwable notifyRootCause;
                synchronized (finishing) {
                    if (finishing.isSealed()) {
                        return SharedUtils.TOO_LATE_TO_CANCEL;
                    }
                    boolean wasCancelling = finishing.isPending();
                    if (cause != null || !wasCancelling) {
                        if (causeException == null) {
                            causeException = causeException(cause);
                        }
                        finishing.addExceptionLocked(causeException);
                    }
                    notifyRootCause = wasCancelling ? null : finishing.getRootCause();
                }
                if (notifyRootCause != null) {
                    notifyCancelling(finishing.list, notifyRootCause);
                }
                return SharedUtils.COMPLETING_ALREADY;
            }
            if (!(state instanceof StatusProvider)) {
                return SharedUtils.TOO_LATE_TO_CANCEL;
            }
            if (causeException == null) {
                causeException = causeException(cause);
            }
            StatusProvider incomplete = (StatusProvider) state;
            if (incomplete.isRunning()) {
                if (tryMakeCancelling(incomplete, causeException)) {
                    return SharedUtils.COMPLETING_ALREADY;
                }
            } else {
                // Not started yet: it goes straight to its final failed state.
                Object result = tryMakeCompleting(state, new ExceptionalResult(causeException, false));
                if (result == SharedUtils.COMPLETING_ALREADY) {
                    throw new IllegalStateException("Cannot happen in " + state);
                }
                if (result != SharedUtils.COMPLETING_RETRY) {
                    return result;
                }
            }
        }
    }

    private boolean tryMakeCancelling(StatusProvider state, Throwable rootCause) {
        State list = listOf(state);
        if (list == null) {
            return false;
        }
        if (!stateUpdater.compareAndSet(this, state, new Step(list, false, rootCause))) {
            return false;
        }
        notifyCancelling(list, rootCause);
        return true;
    }

    private void notifyCancelling(State list, Throwable cause) {
        list.close(State.CANCELLATION);
        notifyHandlers(list, cause, true);
        cancelParent(cause);
    }

    // Returns whether the parent (or the caller of a scope) takes care of the failure.
    private boolean cancelParent(Throwable cause) {
        if (isScopedCoroutine()) {
            return true;
        }
        boolean isCancellation = cause instanceof CancellationException;
        ParentHandle parent = (ParentHandle) this._parentHandle;
        if (parent == null || parent == Status.NONE) {
            return isCancellation;
        }
        return parent.childCancelled(cause) || isCancellation;
    }

    private Throwable causeException(Object cause) {
        if (cause == null) {
            return new JobCancellation(nameString(), null, this);
        }
        if (cause instanceof Throwable) {
            return (Throwable) cause;
        }
        return ((AbstractJob) cause).childCancellationCause();
    }

    // What a child of this (cancelling or cancelled) job is cancelled with.
    private Throwable childCancellationCause() {
        Object state = this._state;
        Throwable rootCause;
        if (state instanceof Step) {
            rootCause = ((Step) state).getRootCause();
        } else if (state instanceof StatusProvider) {
            throw new IllegalStateException("Cannot be cancelling child in this state: " + state);
        } else {
            rootCause = state instanceof ExceptionalResult ? ((ExceptionalResult) state).cause : null;
        }
        return rootCause instanceof CancellationException ? rootCause : new JobCancellation("Parent job is " + stateString(state), rootCause, this);
    }

    /**
     * The cancellation this job ended (or is ending) with; for a job that completed normally, a
     * cancellation saying so. Fails while the job is still new or active.
     */
    public final CancellationException toCancellationException() {
        Object state = this._state;
        if (state instanceof Step) {
            Throwable rootCause = ((Step) state).getRootCause();
            if (rootCause == null) {
                throw new IllegalStateException("Job is still new or active: " + this);
            }
            return toCancellation(rootCause, getClass().getSimpleName() + " is cancelling");
        }
        if (state instanceof StatusProvider) {
            throw new IllegalStateException("Job is still new or active: " + this);
        }
        if (state instanceof ExceptionalResult) {
            return toCancellation(((ExceptionalResult) state).cause, null);
        }
        return new JobCancellation(getClass().getSimpleName() + " has completed normally", null, this);
    }

    private CancellationException toCancellation(Throwable cause, String message) {
        return cause instanceof CancellationException ? (CancellationException) cause : new JobCancellation(message != null ? message : nameString(), cause, this);
    }

    // ------------------------------------------------------------------ handlers

    /**
     * Installs node to be told of this job's completion (or, with onCancelling, of its
     * cancellation). When the job is already past that point, node is run now if invokeImmediately
     * and Status.NONE is returned.
     */
    public final Disposable invokeOnCompletionInternal(boolean onCancelling, boolean invokeImmediately, JobHolderBase node) {
        node.job = this;
        node.onCancelling = onCancelling;
        Object state = installOrList(node);
        if (state == null) {
            return node;
        }
        if (state instanceof StatusProvider) {
            State list = ((StatusProvider) state).getState();
            if (onCancelling) {
                Throwable rootCause = state instanceof Step ? ((Step) state).getRootCause() : null;
                if (rootCause != null) {
                    if (invokeImmediately) {
                        node.onError(rootCause);
                    }
                    return Status.NONE;
                }
                if (list.addLast(node, State.CANCELLATION | State.ON_COMPLETION)) {
                    return node;
                }
            } else if (list.addLast(node, State.ON_COMPLETION)) {
                return node;
            }
        }
        if (invokeImmediately) {
            Object current = this._state;
            node.onError(current instanceof ExceptionalResult ? ((ExceptionalResult) current).cause : null);
        }
        return Status.NONE;
    }

    /**
     * Makes child a child of this job; the returned handle is the child's link to this parent.
     * A child attached while this job is cancelling is cancelled at once.
     */
    public final ParentHandle attachChild(AbstractJob child) {
        CancelHandler node = new CancelHandler(child);
        // The node's own field job is the child; the parent is set through JobHolderBase.
        ((JobHolderBase) node).job = this;
        node.onCancelling = true;
        Object state = installOrList(node);
        if (state == null) {
            return node;
        }
        if (state instanceof StatusProvider) {
            State list = ((StatusProvider) state).getState();
            if (list.addLast(node, State.ON_COMPLETION | State.CHILD | State.CANCELLATION)) {
                return node;
            }
            boolean addedBeforeCompletion = list.addLast(node, State.CHILD | State.ON_COMPLETION);
            Object latest = this._state;
            Throwable rootCause = latest instanceof Step ? ((Step) latest).getRootCause()
                    : (latest instanceof ExceptionalResult ? ((ExceptionalResult) latest).cause : null);
            node.onError(rootCause);
            return addedBeforeCompletion ? node : Status.NONE;
        }
        node.onError(state instanceof ExceptionalResult ? ((ExceptionalResult) state).cause : null);
        return Status.NONE;
    }

    /**
     * Makes node the whole state when the job is active without handlers (returns null). Otherwise
     * moves an empty or one-handler state to a list and returns the state that holds the list, or
     * the final state of a complete job.
     */
    private Object installOrList(JobHolderBase node) {
        while (true) {
            Object state = this._state;
            if (state instanceof EmptyState) {
                EmptyState empty = (EmptyState) state;
                if (!empty.isActive) {
                    stateUpdater.compareAndSet(this, state, new State(false));
                } else if (stateUpdater.compareAndSet(this, state, node)) {
                    return null;
                }
            } else if (state instanceof StatusProvider && ((StatusProvider) state).getState() == null) {
                promoteSingleToNodeList((JobHolderBase) state);
            } else {
                return state;
            }
        }
    }

    // The handler list of an incomplete state; null after moving a single handler to a new list.
    private State listOf(StatusProvider state) {
        State list = state.getState();
        if (list != null) {
            return list;
        }
        if (state instanceof EmptyState) {
            return new State(true);
        }
        if (state instanceof JobHolderBase) {
            promoteSingleToNodeList((JobHolderBase) state);
            return null;
        }
        throw new IllegalStateException("State should have list: " + state);
    }

    private void promoteSingleToNodeList(JobHolderBase node) {
        State list = new State(true);
        list.addLast(node, 0);
        stateUpdater.compareAndSet(this, node, list);
    }

    private void notifyHandlers(State list, Throwable cause, boolean onlyCancelling) {
        CompletionHandlerException failure = null;
        for (AbstractNode cur = list.nextNode(); cur != list; cur = cur.nextNode()) {
            if (!(cur instanceof JobHolderBase) || cur.isRemoved()) {
                continue;
            }
            JobHolderBase node = (JobHolderBase) cur;
            if (onlyCancelling && !node.onCancelling) {
                continue;
            }
            // A failing handler does not keep the others from running.
            try {
                node.onError(cause);
            } catch (Throwable ex) {
                if (failure != null) {
                    failure.addSuppressed(ex);
                } else {
                    failure = handlerException(node, ex);
                }
            }
        }
        if (failure != null) {
            onCancel(failure);
        }
    }

    private CompletionHandlerException handlerException(Object handler, Throwable ex) {
        CompletionHandlerException failure = new CompletionHandlerException("Exception in completion handler " + handler + " for " + this);
        failure.initCause(ex);
        return failure;
    }

    // ------------------------------------------------------------------ hooks

    // A completion handler threw; by default the failure goes up to the caller.
    public void onCancel(CompletionHandlerException exception) {
        throw exception;
    }

    // The final state was just decided, before any handler is told.
    public void onCompleted(Object state) {
    }

    // Completion from a handler or a cancel, after the final state is set.
    public void afterCompletion(Object state) {
    }

    // Completion by the coroutine's own body resuming it.
    public void afterResume(Object state) {
        afterCompletion(state);
    }

    // The message of the cancellation exception of this job.
    public String nameString() {
        return "Job was cancelled";
    }

    private static String stateString(Object state) {
        if (state instanceof Step) {
            Step step = (Step) state;
            return step.isPending() ? "Cancelling" : (step.isCompleting() ? "Completing" : "Active");
        }
        if (state instanceof StatusProvider) {
            return ((StatusProvider) state).isRunning() ? "Active" : "New";
        }
        return state instanceof ExceptionalResult ? "Cancelled" : "Completed";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' + stateString(this._state) + "}@" + SharedUtils.identityHex(this);
    }
}
