package unnamed;

/**
 * Result of a channel operation that did not succeed; a ClosedState when the channel is closed.
 */
public class ChannelState {
}
