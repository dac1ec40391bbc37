package unnamed;

import java.util.concurrent.CancellationException;

/**
 * The receiving side of a channel.
 */
public interface ChannelReceiver {
    // Drops what is buffered and closes the channel.
    void cancel(CancellationException cause);

    // Takes the next element, suspending while there is none.
    Object awaitSuspend(CoroutineContinuation continuation);

    // Takes the next element if there is one, without suspending.
    Object getCompleted();
}
