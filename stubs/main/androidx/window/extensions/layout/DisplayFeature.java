// Stand-in for androidx.window.extensions.layout.DisplayFeature of the window extensions library
// (part of the device's system image, not served here): a physical feature of the display.
package androidx.window.extensions.layout;

import android.graphics.Rect;

public interface DisplayFeature {
    Rect getBounds();
}
