package unnamed;

import android.app.Notification;
import android.util.Log;

/**
 * Notification.Builder calls that exist from API 36; callers check the level first. The build's
 * platform jar is older, so the call goes through reflection.
 */
public abstract class NotificationApi36 {

    public static void setRequestPromotedOngoing(Notification.Builder builder) {
        try {
            Notification.Builder.class.getMethod("setRequestPromotedOngoing", boolean.class).invoke(builder, false);
        } catch (Throwable th) {
            Log.d("ZalneRenNotices", "setRequestPromotedOngoing недоступен", th);
        }
    }
}
