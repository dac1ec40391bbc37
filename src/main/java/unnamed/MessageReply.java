package unnamed;

import java.nio.ByteBuffer;

/**
 * Carries the encoded answer to one message back to its sender; null means no handler answered.
 */
public interface MessageReply {
    void reply(ByteBuffer reply);
}
