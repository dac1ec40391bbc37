package unnamed;

import android.view.WindowInsets;

/**
 * Stable insets are built lazily and cached. A value passed to setStableInsets replaces the cache.
 */
public class InsetsImpl extends WindowInsetsHolder {
  public InsetsValue stableInsets;

  @Override
  public WindowInsetsCompat consumeStableInsets() {
    // Consuming gives back a new WindowInsets. This instance keeps its own platform insets and
    // cache.
    WindowInsets consumedInsets = platformInsets.consumeStableInsets();
    return WindowInsetsCompat.toWindowInsetsCompat(consumedInsets);
  }

  @Override
  public WindowInsetsCompat consumeSystemWindowInsets() {
    WindowInsets consumedInsets = platformInsets.consumeSystemWindowInsets();
    return WindowInsetsCompat.toWindowInsetsCompat(consumedInsets);
  }

  @Override
  public final InsetsValue getStableInsets() {
    // Built once from the platform on first read. After setStableInsets(null), the next read
    // builds it again.
    if (stableInsets == null) {
      stableInsets =
          InsetsValue.of(
              platformInsets.getStableInsetLeft(),
              platformInsets.getStableInsetTop(),
              platformInsets.getStableInsetRight(),
              platformInsets.getStableInsetBottom());
    }
    return stableInsets;
  }

  @Override
  public boolean isConsumed() {
    return platformInsets.isConsumed();
  }

  @Override
  public void setStableInsets(InsetsValue insets) {
    stableInsets = insets;
  }

  public InsetsImpl(WindowInsetsCompat compatInsets, WindowInsets insets) {
    super(compatInsets, insets);
    stableInsets = null;
  }
}
