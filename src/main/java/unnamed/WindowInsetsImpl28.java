package unnamed;

import android.view.WindowInsets;

/**
 * Copy of androidx.core.view.WindowInsetsCompat.Impl28, the implementation for API 28.
 */
public class WindowInsetsImpl28 extends InsetsImpl {
    public WindowInsetsImpl28(InsetsHolder host, WindowInsets insets) {
        super(host, insets);
    }
}
