package unnamed;

import android.view.accessibility.AccessibilityManager;

import io.flutter.embedding.engine.FlutterJNI;

public final class AccessibilityListener implements AccessibilityManager.AccessibilityStateChangeListener {
    public final io.flutter.view.b flutterView;

    public AccessibilityListener(io.flutter.view.b bridge) {
        this.flutterView = bridge;
    }

    @Override
    public final void onAccessibilityStateChanged(boolean enabled) {
        FlutterJNI flutterJNI;
        io.flutter.view.b bridge = this.flutterView;
        ChannelBinding channel = bridge.b;
        // Nothing changes while bridge.t is set.
        if (!bridge.t) {
            // Engine semantics follow the accessibility state. When accessibility turns off,
            // bridge.j(false) runs before semantics are disabled.
            if (enabled) {
                flutterJNI = (FlutterJNI) channel.flutterJNI;
            } else {
                bridge.j(false);
                flutterJNI = (FlutterJNI) channel.flutterJNI;
            }
            flutterJNI.setSemanticsEnabled(enabled);
            AccessibilityChangeHandler handler = bridge.r;
            if (handler != null) {
                boolean isTouchExplorationEnabled = bridge.c.isTouchExplorationEnabled();
                ViewHolder view = (ViewHolder) handler.view;
                // With software rendering the view always draws. Otherwise it skips drawing only
                // when both accessibility and touch exploration are off.
                if (!view.engine.renderer.flutterJNI.getIsSoftwareRenderingEnabled()) {
                    view.setWillNotDraw(!enabled && !isTouchExplorationEnabled);
                } else {
                    view.setWillNotDraw(false);
                }
            }
        }
    }
}
