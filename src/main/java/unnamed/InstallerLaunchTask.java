/*
 * Tries to open the system installer for a downloaded update and reports the outcome through a
 * callback taking a success flag and a message. It takes one of three paths. When visible is
 * false, it only posts an update-ready notice and reports failure. When the activity is not
 * resumed, it stores the intent in MainActivity.pendingIntent, posts the notice and reports
 * success. Otherwise it launches the installer for a result and then clears the pending update
 * markers.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalneren.zalneren_app.MainActivity;

import java.lang.ref.WeakReference;

public final class InstallerLaunchTask implements Runnable {
   public final boolean visible;

   public final MainActivity activity;

   public final Intent intent;

   public final String sourceTag;

   public final SuspendTwoArgFunction callback;

   public InstallerLaunchTask(boolean visible, MainActivity activity, Intent intent, String sourceTag, SuspendTwoArgFunction callback) {
      this.visible = visible;
      this.activity = activity;
      this.intent = intent;
      this.sourceTag = sourceTag;
      this.callback = callback;
   }

   @Override
   public final void run() {
      boolean visible = this.visible;
      MainActivity activity = this.activity;
      Intent intent = this.intent;
      String sourceTag = this.sourceTag;
      SuspendTwoArgFunction callback = this.callback;
      // With visible false the installer is not started at all; only the notice is posted, and the
      // callback receives false with a fixed user-facing message.
      if (!visible) {
         Log.w("ZalneRenBridge", "\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0435\u0449\u0451 \u0432\u043d\u0443\u0442\u0440\u0438 \u0442\u0443\u043d\u043d\u0435\u043b\u044f \u2014 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0449\u0438\u043a \u043d\u0435 \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u044e");
         UpdateNotifier.notifyUpdateReady(activity, intent, sourceTag);
         callback.invoke(Boolean.FALSE, "VPN \u0441\u0435\u0439\u0447\u0430\u0441 \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u0435\u0442\u0441\u044f. \u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0441\u043a\u0430\u0447\u0430\u043d\u043e \u2014 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0433\u043e\u0442\u043e\u0432\u043e\u00bb \u0432 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f\u0445 \u0447\u0435\u0440\u0435\u0437 \u043c\u0438\u043d\u0443\u0442\u0443.");
      } else if (!activity.isResumed) {
         Log.i("ZalneRenBridge", "\u043e\u043a\u043d\u0430 \u043d\u0435\u0442 \u043d\u0430 \u044d\u043a\u0440\u0430\u043d\u0435 \u2014 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0449\u0438\u043a \u043e\u0442\u043a\u0440\u043e\u0435\u0442\u0441\u044f \u043f\u043e \u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0435\u043d\u0438\u0438");
         // opened later, when the activity comes back to the foreground
         MainActivity.pendingIntent = intent;
         UpdateNotifier.notifyUpdateReady(activity, intent, sourceTag);
         // The deferred case counts as success even though nothing has been launched yet.
         callback.invoke(Boolean.TRUE, null);
      } else {
         try {
            // The copy keeps prepareIntent and the added extra from changing the caller's intent.
            Intent installIntent = new Intent(intent);
            ChannelBuilder.prepareIntent(installIntent);
            // RETURN_RESULT asks the installer to send its result back, which arrives under
            // request code 4219.
            installIntent.putExtra("android.intent.extra.RETURN_RESULT", true);
            activity.startActivityForResult(installIntent, 4219);
            // The activity is held only weakly, so this reference does not keep a finished
            // activity alive.
            MainActivity.activityRef = new WeakReference<>(activity);
            VpnSessionGuard.onUpdaterOpened();
            // The stored launch intent is cleared only after startActivityForResult has returned
            // without throwing.
            VpnSessionGuard.launchIntent = null;

            // A failure to cancel notification 7312 is only logged and does not turn the launch
            // into a failure.
            try {
               new NotificationPoster(activity).notificationManager.cancel(null, 7312);
            } catch (Throwable error) {
               Log.d("ZalneRenNotices", "\u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435 \u043e\u0431 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0435 \u043d\u0435 \u0441\u043d\u044f\u043b\u043e\u0441\u044c", error);
            }

            // Removes the ready_file entry from the zalneren_update_watch preferences; apply
            // writes the change asynchronously.
            activity.getSharedPreferences("zalneren_update_watch", Context.MODE_PRIVATE).edit().remove("ready_file").apply();

            callback.invoke(Boolean.TRUE, null);
         } catch (Throwable error) {
            Log.e("ZalneRenBridge", "\u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0449\u0438\u043a \u043d\u0435 \u043e\u0442\u043a\u0440\u044b\u043b\u0441\u044f", error);
            String message = error.getMessage();
            if (message == null) {
               message = "\u043d\u0435 \u043e\u0442\u043a\u0440\u044b\u043b\u0441\u044f";
            }

            callback.invoke(Boolean.FALSE, message);
         }
      }

   }
}
