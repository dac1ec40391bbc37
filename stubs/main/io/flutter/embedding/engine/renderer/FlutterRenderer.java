// Stands in for Flutter's FlutterRenderer: the engine's renderer with its FlutterJNI and the
// listeners of shown UI.
package io.flutter.embedding.engine.renderer;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.UiDisplayListener;

public class FlutterRenderer {
    public final FlutterJNI flutterJNI;
    public final Set<UiDisplayListener> listeners = new CopyOnWriteArraySet<>();

    public FlutterRenderer(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }

    public void addIsDisplayingFlutterUiListener(UiDisplayListener listener) {
        listeners.add(listener);
    }

    public void removeIsDisplayingFlutterUiListener(UiDisplayListener listener) {
        listeners.remove(listener);
    }
}
