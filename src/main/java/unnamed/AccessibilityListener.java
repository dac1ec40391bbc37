/*
 * Reacts to the system turning accessibility on or off for a Flutter view. It switches engine
 * semantics through the FlutterJNI held by the bridge's channel. Then, if a change handler is
 * registered, it updates whether the handler's view skips drawing.
 */
package unnamed;

import android.view.accessibility.AccessibilityManager;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.AccessibilityBridge;

public final class AccessibilityListener implements AccessibilityManager.AccessibilityStateChangeListener {
    /**
     * Supplies the channel, release flag, accessibility manager and change handler that are read
     * on each callback.
     */
    public final AccessibilityBridge bridge;

    public AccessibilityListener(AccessibilityBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onAccessibilityStateChanged(boolean enabled) {
        FlutterJNI flutterJNI;
        AccessibilityBridge bridge = this.bridge;
        ChannelBinding channel = bridge.accessibilityChannel;
        // Nothing changes while bridge.isReleased is set.
        if (!bridge.isReleased) {
            // Engine semantics follow the accessibility state. When accessibility turns off,
            // bridge.setAccessibleNavigation(false) runs before semantics are disabled.
            if (enabled) {
                flutterJNI = (FlutterJNI) channel.flutterJNI;
            } else {
                bridge.setAccessibleNavigation(false);
                flutterJNI = (FlutterJNI) channel.flutterJNI;
            }
            flutterJNI.setSemanticsEnabled(enabled);
            AccessibilityChangeHandler handler = bridge.onAccessibilityChangeListener;
            if (handler != null) {
                boolean isTouchExplorationEnabled = bridge.accessibilityManager.isTouchExplorationEnabled();
                ViewHolder view = (ViewHolder) handler.view;
                // With software rendering the view always draws. Otherwise it skips drawing only
                // when accessibility and touch exploration are both off, so enabled=false with
                // touch exploration on still gives setWillNotDraw(false).
                if (!view.engine.renderer.flutterJNI.getIsSoftwareRenderingEnabled()) {
                    view.setWillNotDraw(!enabled && !isTouchExplorationEnabled);
                } else {
                    view.setWillNotDraw(false);
                }
            }
        }
    }
}
