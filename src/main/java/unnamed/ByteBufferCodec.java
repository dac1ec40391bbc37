/*
 * A paired contract for encoding objects into ByteBuffer messages and decoding them back.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface ByteBufferCodec {
  ByteBuffer encode(Object input);

  Object decode(ByteBuffer message);
}
