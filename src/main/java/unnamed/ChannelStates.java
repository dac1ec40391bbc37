package unnamed;

/**
 * Values of a channel's close-handler slot once the channel is closed: waiting (closed before a
 * handler came; the next one runs at once) and invoked (the handler ran).
 */
public final class ChannelStates {
    public static final FoldEnum waiting = new FoldEnum(3, "CLOSE_HANDLER_CLOSED");
    public static final FoldEnum invoked = new FoldEnum(3, "CLOSE_HANDLER_INVOKED");
}
