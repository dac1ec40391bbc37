/*
 * Shows a notification under the fixed id 7312 with a null tag. When the extras set the
 * side-channel flag, the notification is instead queued on a shared SideChannelWorker and id 7312
 * is cancelled in the tray.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.BaseBundle;

import java.util.HashSet;

public final class NotificationPoster {
    public static final Object tagLock = new Object();
    public static HashSet pendingTags = new HashSet();
    public static final Object sideChannelLock = new Object();
    public static String sideChannelPackage;
    public static SideChannelWorker sideChannel;
    public final Context context;
    public final NotificationManager notificationManager;

    public NotificationPoster(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService("notification");
    }

    public final void postNotification(Notification notification) {
        BaseBundle baseBundle = notification.extras;
        if (baseBundle != null && baseBundle.getBoolean("android.support.useSideChannel")) {
            // Side-channel notifications are handed to the worker and removed from the system tray.
            NotifyTask task = new NotifyTask(this.context.getPackageName(), notification);
            // The worker is created once per process under sideChannelLock, with the application
            // context rather than the caller's.
            synchronized (sideChannelLock) {
                if (sideChannel == null) {
                    sideChannel = new SideChannelWorker(this.context.getApplicationContext());
                }
                // Message code 0 carries the NotifyTask to the worker's handler.
                sideChannel.handler.obtainMessage(0, task).sendToTarget();
            }
            notificationManager.cancel(null, 7312);
            return;
        }
        // Posting again with the same tag and id replaces the earlier notification instead of
        // adding another.
        notificationManager.notify(null, 7312, notification);
    }

}
