/*
 * A caller posts message 0 holding a NotifyTask to handler, and handleMessage then runs on a
 * dedicated HandlerThread. For each service that both answers the side-channel action and belongs
 * to an enabled listener package, it makes a separate binding. The task is sent over the binder
 * once the service connects, and then that binding is released.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.util.List;

/**
 * Hands side-channel notifications to the listener services that take them: a service answering
 * "android.support.BIND_NOTIFICATION_SIDE_CHANNEL" whose package is an enabled notification
 * listener. Work runs on its own thread; message 0 carries a NotifyTask.
 */
public final class SideChannelWorker implements Handler.Callback {
    private static final String ACTION_BIND_SIDE_CHANNEL = "android.support.BIND_NOTIFICATION_SIDE_CHANNEL";

    public final Context context;
    public final Handler handler;

    public SideChannelWorker(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread("NotificationManagerCompat");
        thread.start();
        // The handler runs on the new thread's looper, so every handleMessage call runs there, one
        // at a time.
        this.handler = new Handler(thread.getLooper(), this);
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Returning false lets Handler fall back to its own handleMessage for any other what.
        if (msg.what != 0) {
            return false;
        }
        NotifyTask task = (NotifyTask) msg.obj;
        String enabled = Settings.Secure.getString(this.context.getContentResolver(), "enabled_notification_listeners");
        List<ResolveInfo> services = this.context.getPackageManager()
                .queryIntentServices(new Intent(ACTION_BIND_SIDE_CHANNEL), 0);
        for (ResolveInfo info : services) {
            // The setting lists "package/class" names, so matching package + "/" accepts any
            // listener of that package. A null setting skips every service.
            if (info.serviceInfo == null || enabled == null || !enabled.contains(info.serviceInfo.packageName + "/")) {
                continue;
            }
            ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            // Each listener is bound for one task and let go as soon as the task is sent.
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    try {
                        task.send(binder);
                    } catch (Throwable th) {
                        Log.w("NotifManCompat", "side channel: not sent to " + name, th);
                    }
                    // Unbinding follows the send even when send threw, so no binding outlives its
                    // task.
                    SideChannelWorker.this.context.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            try {
                if (!this.context.bindService(new Intent(ACTION_BIND_SIDE_CHANNEL).setComponent(component),
                        connection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY)) {
                    // A failed bind still leaves a registered connection, which this unbind
                    // removes.
                    this.context.unbindService(connection);
                }
            } catch (Throwable th) {
                Log.w("NotifManCompat", "side channel: no bind to " + component, th);
            }
        }
        return true;
    }
}
