/*
 * Static wrappers around API 30 window insets calls. One sets insets on a builder for a type mask,
 * and the others turn the light status bar or light navigation bar appearance on or off.
 */
package unnamed;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public abstract class WindowInsetsApi30 {
    public static void setInsets(WindowInsets.Builder builder, int typeMask, Insets insets) {
        builder.setInsets(typeMask, insets);
    }

    public static void enableLightStatusBars(WindowInsetsController windowInsetsController) {
        // setSystemBarsAppearance(appearance, mask) changes only the bits in the mask, so passing
        // the flag as both turns it on.
        windowInsetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void disableLightStatusBars(WindowInsetsController windowInsetsController) {
        // A zero appearance with the flag as the mask clears only that bit and leaves the other
        // appearance flags as they were.
        windowInsetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void enableLightNavigationBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void disableLightNavigationBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
