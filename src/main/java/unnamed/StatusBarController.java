/*
 * Switches one window between light and dark status bar icon styles by changing the decor view's
 * system UI visibility bits.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarController extends NetworkUtils {
   public final Window window;

   public StatusBarController(Window window) {
      this.window = window;
   }

   // 0x2000 is the light status bar flag (dark icons)
   @Override
   public final void setLightStatusBars(boolean light) {
      Window window = this.window;
      if(light) {
         // The light flag takes effect only when the window draws the bar background itself and
         // the bar is not translucent, so both window flags are set first.
         window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
         window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
         View decorView = window.getDecorView();
         decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      } else {
         // Turning the style off clears only that visibility bit and leaves the window flags as
         // they are.
         View decorView = window.getDecorView();
         decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      }

   }
}
