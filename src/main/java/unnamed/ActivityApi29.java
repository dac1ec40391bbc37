package unnamed;

import android.app.Activity;
import android.app.Application;

/**
 * Copy of the API 29 helper of androidx.lifecycle (ProcessLifecycleOwner.Api29Impl).
 */
public abstract class ActivityApi29 {
    /**
     * Registers callbacks on the activity itself, which exists only from API 29.
     */
    public static void registerCallbacks(Activity activity, Application.ActivityLifecycleCallbacks callback) {
        activity.registerActivityLifecycleCallbacks(callback);
    }
}
