package unnamed;

/**
 * The sending side of a channel, as a producer coroutine sees it.
 */
public interface FreezeWakeSignal {
    // Sends without suspending; see BufferedPipe.complete.
    Object complete(Object value);
}
