package unnamed;

import android.view.WindowInsets;

/**
 * Copy of androidx.core.view.WindowInsetsCompat.Impl20: insets backed by the platform's
 * WindowInsets. The system window insets are read from them once and cached.
 */
public class WindowInsetsHolder extends InsetsImplBase {
    public final WindowInsets platformInsets;

    public InsetValues systemWindowInsets;

    public WindowInsetsHolder(InsetsHolder host, WindowInsets insets) {
        super(host);
        this.platformInsets = insets;
        this.systemWindowInsets = null;
    }

    @Override
    public final InsetValues getSystemWindowInsets() {
        if (this.systemWindowInsets == null) {
            this.systemWindowInsets = InsetValues.of(
                    this.platformInsets.getSystemWindowInsetLeft(),
                    this.platformInsets.getSystemWindowInsetTop(),
                    this.platformInsets.getSystemWindowInsetRight(),
                    this.platformInsets.getSystemWindowInsetBottom());
        }
        return this.systemWindowInsets;
    }
}
