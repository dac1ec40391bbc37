/*
 * Wraps Notification.Builder setters added in API 26 in static methods, so a caller that has
 * already checked the SDK level can use them. Most of them pass fixed values: no badge icon, null
 * settings text, null shortcut and a zero timeout.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

/**
 * Notification.Builder calls that exist from API 26; callers check the level first. The values
 * are the compat builder's defaults.
 */
public abstract class NotificationApi26 {

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static void setBadgeIconType(Notification.Builder builder) {
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    public static void setSettingsText(Notification.Builder builder) {
        builder.setSettingsText(null);
    }

    public static void setShortcutId(Notification.Builder builder) {
        builder.setShortcutId(null);
    }

    public static void setTimeoutAfter(Notification.Builder builder) {
        builder.setTimeoutAfter(0L);
    }

    /**
     * This is the only setter here whose value comes from the caller.
     */
    public static void setGroupAlertBehavior(Notification.Builder builder, int behavior) {
        builder.setGroupAlertBehavior(behavior);
    }
}
