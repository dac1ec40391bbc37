package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Two merged classes. A method channel (messenger, name, codec): bind sets the handler of its
 * calls, send calls a method on the other side. And the update guard's slot (reader, channel as
 * the writer, ownerSupplier, stateSupplier): the stored mark of an open installer window.
 */
public final class MethodChannel {
    public final ChannelMessenger messenger;
    public final String name;
    public final MethodCodec codec;

    public final Object reader;
    public final Object channel;
    public final Object ownerSupplier;
    public final Object stateSupplier;

    public MethodChannel(ChannelMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.reader = null;
        this.channel = null;
        this.ownerSupplier = null;
        this.stateSupplier = null;
    }

    public MethodChannel(Object reader, Object writer, Object ownerSupplier, Object stateSupplier) {
        this.messenger = null;
        this.name = null;
        this.codec = null;
        this.reader = reader;
        this.channel = writer;
        this.ownerSupplier = ownerSupplier;
        this.stateSupplier = stateSupplier;
    }

    /**
     * Each call arriving on the channel is decoded and handed to handler with a result that
     * encodes its answer. A handler that throws is answered with an "error" envelope. A null
     * handler takes the channel's handler away.
     */
    public final void bind(final ChannelMethodHandler handler) {
        if (handler == null) {
            this.messenger.setMessageHandler(this.name, null);
            return;
        }
        final MethodCodec codec = this.codec;
        this.messenger.setMessageHandler(this.name, new ByteMessageHandler() {
            @Override
            public void discardBuffer(ByteBuffer message, final MessageReply reply) {
                BridgeCall call = codec.decodeMethodCall(message);
                try {
                    handler.handleMethodCall(call, new BridgeResult() {
                        @Override
                        public void success(Object result) {
                            reply.reply(codec.encodeSuccessEnvelope(result));
                        }

                        @Override
                        public void error(String code, String message, Object details) {
                            reply.reply(codec.encodeErrorEnvelope(code, message, details));
                        }

                        @Override
                        public void notImplemented() {
                            reply.reply(null);
                        }
                    });
                } catch (RuntimeException e) {
                    Log.e("MethodChannel#" + name, "Failed to handle method call", e);
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                }
            }
        });
    }

    /**
     * Calls method on the other side of the channel. The answer, if a callback is given, comes
     * back through it; a null reply means the other side has no such method.
     */
    public final void send(String method, Object arguments, final BridgeResult callback) {
        final MethodCodec codec = this.codec;
        ByteBuffer message = codec.encodeMethodCall(new BridgeCall(method, arguments, 10, false));
        this.messenger.send(this.name, message, callback == null ? null : new MessageReply() {
            @Override
            public void reply(ByteBuffer reply) {
                if (reply == null) {
                    callback.notImplemented();
                    return;
                }
                try {
                    callback.success(codec.decodeEnvelope(reply));
                } catch (EnvelopeException e) {
                    callback.error(e.code, e.getMessage(), e.details);
                }
            }
        });
    }
}
