package unnamed;

import android.app.Notification;

/**
 * Notification.Builder calls that exist from API 29; callers check the level first.
 */
public abstract class NotificationApi29 {

    public static void setAllowGeneratedActions(Notification.Builder builder, boolean allowed) {
        builder.setAllowSystemGeneratedContextualActions(allowed);
    }

    public static void setBubbleMetadata(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }
}
