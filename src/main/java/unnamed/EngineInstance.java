package unnamed;

import android.content.Context;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

import java.util.ArrayList;

/**
 * A Flutter engine on the in-memory FlutterJNI: jni is its messenger and runs its entrypoint
 * (executor), renderer draws for its views, and navigation is its "flutter/navigation" channel.
 * Without a FlutterJNI given, the engine makes its own.
 */
public final class EngineInstance {
    /** No extra flags for engines spawned from this one. */
    public static final long SPAWN_FLAGS = 0L;

    public final Context context;
    public final FlutterJNI jni;
    public final FlutterJNI executor;
    public final FlutterRenderer renderer;
    public final BridgeCall navigation;
    public final EngineSettings settings;
    public final ArrayList listeners = new ArrayList();

    public EngineInstance(Context context, FlutterJNI jni, EngineSettings settings,
                          boolean automaticallyRegisterPlugins, boolean waitForRestorationData) {
        this.context = context;
        this.jni = jni != null ? jni : new FlutterJNI();
        this.executor = this.jni;
        this.settings = settings;
        this.renderer = new FlutterRenderer(this.jni);
        this.navigation = new BridgeCall(2, false);
        this.navigation.channel = new MethodChannel(this.jni, "flutter/navigation", Codecs.STANDARD);
    }
}
