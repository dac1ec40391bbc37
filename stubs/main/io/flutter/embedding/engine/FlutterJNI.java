// Stands in for Flutter's io.flutter.embedding.engine.FlutterJNI (the bridge to libflutter and the
// Dart VM, which are not here): an in-memory binary messenger. A message sent on a channel goes to
// the handler set for that channel, on the sending thread; a channel without a handler gets a null
// reply, as from an engine where nobody listens.
package io.flutter.embedding.engine;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ByteMessageHandler;
import unnamed.ChannelMessenger;
import unnamed.Entrypoint;
import unnamed.MessageReply;

public class FlutterJNI implements ChannelMessenger {
    /** Set from the engine's software-rendering switch; off here. */
    public static boolean softwareRendering;

    private final Map<String, ByteMessageHandler> handlers = new ConcurrentHashMap<>();
    public volatile boolean semanticsEnabled;
    public volatile Entrypoint entrypoint;
    public volatile List entrypointArgs;
    public volatile float displayWidth;
    public volatile float displayHeight;
    public volatile float displayDensity;

    @Override
    public void setMessageHandler(String channel, ByteMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, ByteBuffer message, MessageReply reply) {
        ByteMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            if (reply != null) {
                reply.reply(null);
            }
            return;
        }
        handler.discardBuffer(message, reply != null ? reply : answer -> { });
    }

    /** Records the entrypoint the engine runs; there is no Dart VM to run it in. */
    public void run(Entrypoint entrypoint, List args) {
        this.entrypoint = entrypoint;
        this.entrypointArgs = args;
    }

    public boolean isAttached() {
        return true;
    }

    /** A spawned engine gets its own messenger. */
    public FlutterJNI spawn(String functionName, String library, String initialRoute, List args, long flags) {
        return new FlutterJNI();
    }

    /** The display's size in pixels and its density, as the engine lays its UI out for it. */
    public void updateDisplayMetrics(int displayId, float width, float height, float density) {
        this.displayWidth = width;
        this.displayHeight = height;
        this.displayDensity = density;
    }

    public void setSemanticsEnabled(boolean enabled) {
        this.semanticsEnabled = enabled;
    }

    public boolean getIsSoftwareRenderingEnabled() {
        return softwareRendering;
    }

    /** Image header sizes go to the native decoder, which is not here. */
    public static void nativeImageHeaderCallback(long handle, int width, int height) {
    }
}
