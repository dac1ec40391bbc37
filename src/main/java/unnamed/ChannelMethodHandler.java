package unnamed;

/**
 * Answers the method calls that arrive on one channel.
 */
public interface ChannelMethodHandler {
    void handleMethodCall(BridgeCall call, BridgeResult result);
}
