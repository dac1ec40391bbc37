// Stands in for Flutter's FlutterRenderer (io.flutter.embedding.engine.renderer.e in the code):
// the engine's renderer with its FlutterJNI and the listeners of shown UI; a() adds one, c() removes one.
package io.flutter.embedding.engine.renderer;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.UiDisplayListener;

public class e {
    public final FlutterJNI flutterJNI;
    public final Set<UiDisplayListener> listeners = new CopyOnWriteArraySet<>();

    public e(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }

    public void a(UiDisplayListener listener) {
        listeners.add(listener);
    }

    public void c(UiDisplayListener listener) {
        listeners.remove(listener);
    }
}
