package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

/**
 * The engine whose display metrics SelfUpdateUtils.applyScreenMetrics sends: the window's maximum
 * size in pixels and its density, through Flutter's FlutterJNI.
 */
public final class ScreenMetrics {
    public final FlutterJNI flutterJNI;

    public ScreenMetrics(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }
}
