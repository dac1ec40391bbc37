// Stands in for Flutter's AccessibilityBridge: its accessibility channel, the system
// AccessibilityManager, the view's change listener, whether it was released, and
// setAccessibleNavigation() that turns accessible navigation on or off.
package io.flutter.view;

import android.view.accessibility.AccessibilityManager;

import unnamed.AccessibilityChangeHandler;
import unnamed.ChannelBinding;

public class AccessibilityBridge {
    public ChannelBinding accessibilityChannel;
    public AccessibilityManager accessibilityManager;
    public AccessibilityChangeHandler onAccessibilityChangeListener;
    public boolean isReleased;
    public boolean accessibleNavigation;

    public void setAccessibleNavigation(boolean on) {
        this.accessibleNavigation = on;
    }
}
