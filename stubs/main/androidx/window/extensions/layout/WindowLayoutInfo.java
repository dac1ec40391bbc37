// Stand-in for androidx.window.extensions.layout.WindowLayoutInfo of the window extensions
// library (androidx.window.extensions, part of the device's system image, not served here):
// the display features the extensions report for one window.
package androidx.window.extensions.layout;

import java.util.List;

public class WindowLayoutInfo {
    private final List<DisplayFeature> displayFeatures;

    public WindowLayoutInfo(List<DisplayFeature> displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    public List<DisplayFeature> getDisplayFeatures() {
        return this.displayFeatures;
    }
}
