package unnamed;

import android.view.WindowInsets;

/**
 * Copy of androidx.core.view.WindowInsetsCompat.Impl30, the implementation for API 30.
 */
public class WindowInsetsImpl30 extends WindowInsetsImpl29 {
    // The fully consumed insets from API 30: the platform's own consumed insets.
    public static final InsetsHolder defaultState = InsetsHolder.fromInsets(WindowInsets.CONSUMED);

    public WindowInsetsImpl30(InsetsHolder host, WindowInsets insets) {
        super(host, insets);
    }
}
