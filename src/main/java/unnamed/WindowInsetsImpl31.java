package unnamed;

import android.view.WindowInsets;

/**
 * Copy of androidx.core.view.WindowInsetsCompat.Impl31, the implementation for API 31 to 33.
 */
public class WindowInsetsImpl31 extends WindowInsetsImpl30 {
    public WindowInsetsImpl31(InsetsHolder host, WindowInsets insets) {
        super(host, insets);
    }
}
