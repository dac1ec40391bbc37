/*
 * Sends a report at most once per key per ten minutes, tracked in a static map of last send times
 * that is shared across callers and guarded by a lock. A report that passes this check gets a
 * device line and a summary made of the truncated details plus the network description. It is then
 * handed to a new thread, and the return value says whether that happened.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;

public abstract class ReportThrottle {
   public static final HashMap lastReported = new HashMap<>();

   public static final boolean reportOnce(Context context, String reason, String details) {
      long now = System.currentTimeMillis();
      String key;
      if(reason.equals("update_download_failed")) {
         // throttle by the leading part of the error, not by the full message
         key = reason + "|" + StringUtils.substringBefore(StringUtils.substringBefore(details, ' '), ':');
      } else {
         key = reason;
      }

      HashMap lastReported = ReportThrottle.lastReported;
      synchronized(lastReported) {
         Long last = (Long)lastReported.get(key);
         // 600000 ms is ten minutes: a key sent 9 minutes ago is skipped, while one sent 11
         // minutes ago goes through and gets a new timestamp.
         if(last != null && now - last < 600000L) {
            Log.d("ZalneRen", "\u043e \u00ab" + reason + "\u00bb \u0443\u0436\u0435 \u0434\u043e\u043a\u043b\u0430\u0434\u044b\u0432\u0430\u043b\u0438 \u043d\u0435\u0434\u0430\u0432\u043d\u043e");
            return false;
         }

         // The time is stored before the report is built or sent, so a report that later fails
         // still blocks its key for the full window.
         lastReported.put(key, now);
      }

      String versionName;
      try {
         versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
         if(versionName == null) {
            versionName = "";
         }
      } catch (Throwable e) {
         versionName = "";
      }

      // Example: Android 13 (API 33) · 1.0, with the version part left off when the version name
      // is empty or unreadable.
      String device = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
            + (versionName.length() > 0 ? " \u00b7 ".concat(versionName) : "");
      NetworkUtils.update(context);
      String network = SelfUpdateUtils.describeNetwork(context);
      // The details are truncated to 120, and the network text follows after a middle dot only
      // when it is non-empty.
      String summary = network.length() == 0 ? StringUtils.truncate(120, details) : StringUtils.truncate(120, details) + " \u00b7 " + network;
      new Thread(new ReportTask(reason, summary, device, 1)).start();
      return true;
   }
}
