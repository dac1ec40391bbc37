// Stands in for Flutter's AccessibilityBridge (io.flutter.view.b in the code): its accessibility
// channel (b), the system AccessibilityManager (c), the view's change handler (r), whether it was
// released (t), and j() that turns accessible navigation on or off.
package io.flutter.view;

import android.view.accessibility.AccessibilityManager;

import unnamed.AccessibilityChangeHandler;
import unnamed.ChannelBinding;

public class b {
    public ChannelBinding b;
    public AccessibilityManager c;
    public AccessibilityChangeHandler r;
    public boolean t;
    public boolean accessibleNavigation;

    public void j(boolean on) {
        this.accessibleNavigation = on;
    }
}
