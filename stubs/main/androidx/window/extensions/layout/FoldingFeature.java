// Stand-in for androidx.window.extensions.layout.FoldingFeature of the window extensions library
// (part of the device's system image, not served here): a fold or hinge, with its bounds, type and
// state as the extensions' int constants.
package androidx.window.extensions.layout;

import android.graphics.Rect;

public class FoldingFeature implements DisplayFeature {
    public static final int TYPE_FOLD = 1;
    public static final int TYPE_HINGE = 2;
    public static final int STATE_FLAT = 1;
    public static final int STATE_HALF_OPENED = 2;

    private final Rect bounds;
    private final int type;
    private final int state;

    public FoldingFeature(Rect bounds, int type, int state) {
        this.bounds = new Rect(bounds);
        this.type = type;
        this.state = state;
    }

    @Override
    public Rect getBounds() {
        return new Rect(this.bounds);
    }

    public int getType() {
        return this.type;
    }

    public int getState() {
        return this.state;
    }
}
