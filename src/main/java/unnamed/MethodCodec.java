/*
 * Declares how method calls and their success or error envelopes are encoded into ByteBuffers and
 * decoded back, plus reading an asset into a buffer.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Codec for method calls, results and errors exchanged as ByteBuffers.
 */
public interface MethodCodec {
    BridgeCall decodeMethodCall(ByteBuffer byteBuffer);

    Object decodeEnvelope(ByteBuffer byteBuffer);

    /**
     * This is the only member declared to throw IOException.
     */
    ByteBuffer readAsset(String str, String str2) throws IOException;

    ByteBuffer encodeMethodCall(BridgeCall bridgeCall);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String code, String message, Object details);
}
