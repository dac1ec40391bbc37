package unnamed;

import java.nio.ByteBuffer;

/**
 * Sends raw messages on named channels and routes incoming ones to the handler set for the channel.
 */
public interface ChannelMessenger {
    void send(String channel, ByteBuffer message, MessageReply reply);

    void setMessageHandler(String channel, ByteMessageHandler handler);
}
