package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorSpace;
import android.os.Build;
import android.provider.Settings;

/**
 * Platform calls that exist only from a given API level (26 unless noted); callers check the level
 * first.
 */
public abstract class ChannelBuilder {

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    /**
     * Notification channels exist from API 26; a channel must not be built below it.
     */
    public static void prepare() {
        if (Build.VERSION.SDK_INT < 26) {
            throw new IllegalStateException("каналов уведомлений до API 26 нет");
        }
    }

    /**
     * The channel defaults a compat channel carries: no group, a badge, the default notification
     * sound, no lights and no vibration.
     */
    public static void configure(NotificationChannel channel) {
        channel.setGroup(null);
        channel.setShowBadge(true);
        channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        channel.enableLights(false);
        channel.setLightColor(0);
        channel.setVibrationPattern(null);
        channel.enableVibration(false);
    }

    /**
     * An activity started for a result must stay in the caller's task: with NEW_TASK the result
     * comes back at once as cancelled.
     */
    public static void prepareIntent(Intent intent) {
        intent.removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * API 28: the colour space decoded images are converted to.
     */
    public static ColorSpace defaultColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }
}
