package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Text to and from UTF-8 message bytes. A null text is a null message and back.
 */
public final class Utf8Codec {
    public static final Utf8Codec INSTANCE = new Utf8Codec();

    public static ByteBuffer encodeText(String text) {
        if (text == null) {
            return null;
        }
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decodeText(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        return StandardCharsets.UTF_8.decode(message).toString();
    }
}
