package unnamed;

import android.view.WindowInsets;

/**
 * Copy of androidx.core.view.WindowInsetsCompat.Impl34, the implementation from API 34.
 */
public class WindowInsetsImpl34 extends WindowInsetsImpl31 {
    // The fully consumed insets from API 34: the platform's own consumed insets.
    public static final InsetsHolder defaultState = InsetsHolder.fromInsets(WindowInsets.CONSUMED);

    public WindowInsetsImpl34(InsetsHolder host, WindowInsets insets) {
        super(host, insets);
    }
}
