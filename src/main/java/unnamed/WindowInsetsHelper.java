/*
 * Stateless singleton that reads the current window insets through WindowManager and wraps them in
 * an InsetsHolder.
 */
package unnamed;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

public final class WindowInsetsHelper {

	public static final WindowInsetsHelper INSTANCE = new WindowInsetsHelper();

	// текущие вставки окна, взятые из WindowManager
	public final InsetsHolder currentInsets(Context context) {
		// Each call queries the system service again; nothing is cached.
		WindowInsets insets = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets();
		return new InsetsHolder(insets);
	}
}
