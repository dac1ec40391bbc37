package unnamed;

import java.util.Objects;

/**
 * Copy of androidx.core.view.WindowInsetsCompat.Impl, the base of the implementation chain of
 * InsetsHolder: insets with no platform insets behind them. Every inset is empty, nothing is
 * consumed, and consuming gives back the holder unchanged.
 */
public class InsetsImplBase {
    // The fully consumed insets below API 30 (WindowInsetsCompat.CONSUMED).
    public static final InsetsHolder defaultState = new InsetsHolder();

    public final InsetsHolder host;

    public InsetsImplBase(InsetsHolder host) {
        this.host = host;
    }

    public boolean isConsumed() {
        return false;
    }

    public InsetsHolder consumeStableInsets() {
        return this.host;
    }

    public InsetsHolder consumeSystemWindowInsets() {
        return this.host;
    }

    public InsetValues getSystemWindowInsets() {
        return InsetValues.NONE;
    }

    public InsetValues getStableInsets() {
        return InsetValues.NONE;
    }

    public void setStableInsets(InsetValues insets) {
    }

    /**
     * Before API 29 the gesture and tappable insets are the system window insets.
     */
    public InsetValues getSystemGestureInsets() {
        return getSystemWindowInsets();
    }

    public InsetValues getMandatoryGestureInsets() {
        return getSystemWindowInsets();
    }

    public InsetValues getTappableInsets() {
        return getSystemWindowInsets();
    }

    public void setInsetsOverride(InsetValues insets) {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InsetsImplBase)) {
            return false;
        }
        InsetsImplBase other = (InsetsImplBase) o;
        return isConsumed() == other.isConsumed()
                && Objects.equals(getSystemWindowInsets(), other.getSystemWindowInsets())
                && Objects.equals(getStableInsets(), other.getStableInsets());
    }

    @Override
    public int hashCode() {
        return Objects.hash(isConsumed(), getSystemWindowInsets(), getStableInsets());
    }
}
