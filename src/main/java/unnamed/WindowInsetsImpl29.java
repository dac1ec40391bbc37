/*
 * Adds lazily cached system-gesture, mandatory-gesture and tappable-element insets to
 * WindowInsetsImpl28. Each is converted from platformInsets by InsetValues.fromPlatform on its
 * first request and reused after that.
 */
package unnamed;

import android.view.WindowInsets;

public class WindowInsetsImpl29 extends WindowInsetsImpl28 {
    public InsetValues systemGestureInsets;
    public InsetValues mandatoryGestureInsets;
    public InsetValues tappableInsets;

    public WindowInsetsImpl29(InsetsHolder windowInsetsCompat, WindowInsets windowInsets) {
        super(windowInsetsCompat, windowInsets);
        this.systemGestureInsets = null;
        this.mandatoryGestureInsets = null;
        this.tappableInsets = null;
    }

    @Override
    public InsetValues getMandatoryGestureInsets() {
        // A null cache means the value is not yet computed, so each getter checks it before
        // converting. A null conversion result would be computed again on the next call.
        if (this.mandatoryGestureInsets == null) {
            this.mandatoryGestureInsets = InsetValues.fromPlatform(this.platformInsets.getMandatorySystemGestureInsets());
        }
        return this.mandatoryGestureInsets;
    }

    @Override
    public InsetValues getSystemGestureInsets() {
        if (this.systemGestureInsets == null) {
            this.systemGestureInsets = InsetValues.fromPlatform(this.platformInsets.getSystemGestureInsets());
        }
        return this.systemGestureInsets;
    }

    @Override
    public InsetValues getTappableInsets() {
        if (this.tappableInsets == null) {
            this.tappableInsets = InsetValues.fromPlatform(this.platformInsets.getTappableElementInsets());
        }
        return this.tappableInsets;
    }

    @Override
    public void setInsetsOverride(InsetValues insets) {
    }
}
