/*
 * Wraps platform window insets in an implementation chosen by SDK level and gives that
 * implementation a back-reference to this holder. Equality and hashing are delegated to the
 * implementation.
 */
package unnamed;

import android.os.Build;
import android.view.WindowInsets;

import java.util.Objects;

public final class InsetsHolder {
    public final InsetsImplBase impl;

    static {
        // Touches the implementation class for this platform so it is initialized early.
        int SDK_INT = Build.VERSION.SDK_INT;
        // Levels 31 to 33 fall into the 30 branch here, because no separate 31 class is touched.
        if (SDK_INT >= 34) {
            InsetsHolder state = WindowInsetsImpl34.defaultState;
        } else if (SDK_INT >= 30) {
            InsetsHolder state = WindowInsetsImpl30.defaultState;
        } else {
            InsetsHolder state = InsetsImplBase.defaultState;
        }
    }

    public InsetsHolder() {
        this.impl = new InsetsImplBase(this);
    }

    /**
     * The checks run newest first, so each level picks the highest matching class. SDK 32 gets
     * WindowInsetsImpl31, SDK 30 gets WindowInsetsImpl30, and anything below 28 gets InsetsImpl.
     */
    public InsetsHolder(WindowInsets insets) {
        int SDK_INT = Build.VERSION.SDK_INT;
        if (SDK_INT >= 34) {
            this.impl = new WindowInsetsImpl34(this, insets);
            return;
        }
        if (SDK_INT >= 31) {
            this.impl = new WindowInsetsImpl31(this, insets);
            return;
        }
        if (SDK_INT >= 30) {
            this.impl = new WindowInsetsImpl30(this, insets);
        } else if (SDK_INT >= 29) {
            this.impl = new WindowInsetsImpl29(this, insets);
        } else if (SDK_INT >= 28) {
            this.impl = new WindowInsetsImpl28(this, insets);
        } else {
            this.impl = new InsetsImpl(this, insets);
        }
    }

    public static InsetsHolder fromInsets(WindowInsets windowInsets) {
        // A null argument throws NullPointerException before any implementation is built.
        return new InsetsHolder(Objects.requireNonNull(windowInsets));
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            return (o instanceof InsetsHolder) && Objects.equals(this.impl, ((InsetsHolder) o).impl);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        InsetsImplBase impl = this.impl;
        if (impl == null) {
            return 0;
        }
        return impl.hashCode();
    }
}
