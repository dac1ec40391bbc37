package unnamed;

import java.nio.ByteBuffer;

/**
 * Takes the raw messages that arrive on one channel; a handler that answers does so through reply.
 */
public interface ByteMessageHandler {
    void discardBuffer(ByteBuffer message, MessageReply reply);
}
