/*
 * Wraps platform WindowInsets. Consumption and consumed-state queries go straight to the platform
 * object, and results are rewrapped through InsetsHolder.fromInsets. Stable insets are cached: the
 * cache starts null, is built on the first getStableInsets call, and setStableInsets can replace
 * it, after which getters return the set value.
 */
package unnamed;

import android.view.WindowInsets;

public class InsetsImpl extends WindowInsetsHolder {
  public InsetValues stableInsets;

  @Override
  public InsetsHolder consumeStableInsets() {
    // The consumed result comes back as a new holder; this object's cached stable insets stay as
    // they were.
    WindowInsets consumedInsets = platformInsets.consumeStableInsets();
    return InsetsHolder.fromInsets(consumedInsets);
  }

  @Override
  public InsetsHolder consumeSystemWindowInsets() {
    WindowInsets consumedInsets = platformInsets.consumeSystemWindowInsets();
    return InsetsHolder.fromInsets(consumedInsets);
  }

  @Override
  public final InsetValues getStableInsets() {
    // The four platform stable insets are read once; later calls return the same cached object
    // until setStableInsets replaces it.
    if (stableInsets == null) {
      stableInsets =
          InsetValues.of(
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
  public void setStableInsets(InsetValues insets) {
    stableInsets = insets;
  }

  public InsetsImpl(InsetsHolder compatInsets, WindowInsets insets) {
    super(compatInsets, insets);
    stableInsets = null;
  }
}
