package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlinx.coroutines.channels.ClosedReceiveChannelException;
import kotlinx.coroutines.channels.ClosedSendChannelException;

/**
 * A channel holding up to capacity elements (0: a sender only hands over to a waiting receiver).
 * Senders never wait here; receivers suspend while it is empty. The buffer and the waiting
 * receivers are guarded by this object's lock.
 */
public class BufferedPipe {
    public static final AtomicReferenceFieldUpdater stateUpdater = AtomicReferenceFieldUpdater.newUpdater(BufferedPipe.class, Object.class, "closeHandler");

    // Result of a send to a full channel or a receive from an empty one.
    public static final ChannelState FAILED = new ChannelState();

    public final int capacity;

    // null, the handler run once the channel is closed (a CallbackAdapter), or a ChannelStates value.
    private volatile Object closeHandler;

    protected final ArrayDeque<Object> buffer = new ArrayDeque<>();

    private final ArrayDeque<SuspendedCall> receivers = new ArrayDeque<>();

    private boolean closed;

    private Throwable closeCause;

    public BufferedPipe(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Sends without suspending: Unit when a receiver or the buffer took the element, FAILED when
     * the buffer is full, a ClosedState once the channel is closed.
     */
    public Object complete(Object element) {
        while (true) {
            SuspendedCall receiver;
            synchronized (this) {
                if (this.closed) {
                    return new ClosedState(sendFailure());
                }
                receiver = this.receivers.poll();
                if (receiver == null) {
                    if (this.buffer.size() < this.capacity) {
                        this.buffer.add(element);
                        return UnitValue.INSTANCE;
                    }
                    return onFull(element);
                }
            }
            // A receiver cancelled meanwhile leaves the element to the next one.
            if (receiver.resumeIfWaiting(element)) {
                return UnitValue.INSTANCE;
            }
        }
    }

    // Called under the lock when the buffer is full.
    protected Object onFull(Object element) {
        return FAILED;
    }

    /**
     * Receives the next element, suspending while the channel is empty; a closed, empty channel
     * throws its close cause.
     */
    public Object awaitSuspend(CoroutineContinuation continuation) {
        SuspendedCall call;
        synchronized (this) {
            if (!this.buffer.isEmpty()) {
                return this.buffer.poll();
            }
            if (this.closed) {
                throw BufferedPipe.<RuntimeException>sneakyThrow(receiveFailure());
            }
            call = new SuspendedCall(MathUtils.intercepted(continuation), 1);
            this.receivers.add(call);
        }
        call.initCancellability();
        call.invokeOnCancellation(new CancelHandlerImpl(2, (Disposable) () -> {
            synchronized (this) {
                this.receivers.remove(call);
            }
        }));
        return call.getResult();
    }

    /**
     * Receives without suspending: the next element, FAILED when empty, a ClosedState when empty
     * and closed.
     */
    public synchronized Object getCompleted() {
        if (!this.buffer.isEmpty()) {
            return this.buffer.poll();
        }
        return this.closed ? new ClosedState(this.closeCause) : FAILED;
    }

    /**
     * Closes the channel (cancel also drops what is buffered). Waiting receivers get the close
     * cause, and the close handler runs. False when it was closed before.
     */
    public boolean closeChannel(Throwable cause, boolean cancel) {
        List<SuspendedCall> waiting;
        synchronized (this) {
            if (cancel) {
                this.buffer.clear();
            }
            if (this.closed) {
                return false;
            }
            this.closed = true;
            this.closeCause = cause;
            waiting = new ArrayList<>(this.receivers);
            this.receivers.clear();
        }
        for (SuspendedCall receiver : waiting) {
            receiver.resumeWith(new ResultFailure(receiveFailure()));
        }
        Object handler = stateUpdater.getAndUpdate(this, current -> current == null ? ChannelStates.waiting : ChannelStates.invoked);
        if (handler instanceof CallbackAdapter) {
            ((CallbackAdapter) handler).transform(cause);
        }
        return true;
    }

    // The close cause (null for a plain close).
    public synchronized Throwable takeValue() {
        return this.closeCause;
    }

    private synchronized Throwable receiveFailure() {
        return this.closeCause != null ? this.closeCause : new ClosedReceiveChannelException("Channel was closed");
    }

    private Throwable sendFailure() {
        return this.closeCause != null ? this.closeCause : new ClosedSendChannelException("Channel was closed");
    }

    private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
