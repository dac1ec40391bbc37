/*
 * Runs one of five background jobs for the main activity, chosen by mode, and returns the result
 * as an Object. Mode 0 downloads an update, mode 1 checks the saved release against the installed
 * version, mode 2 reads the lockdown flag, mode 3 builds the app list JSON, and any other mode
 * runs native account setup. Mode 0 shares UpdateManager's lock and counter with other callers, so
 * only one download runs at a time. Every exception, checked or not, leaves get() unwrapped.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.zalneren.zalneren_app.MainActivity;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;
import org.zalneren.vpn.ZalneRenNative;

public final class BackgroundTask implements ValueTask {
   /**
    * Selects the job in get(); 0 to 3 are named cases and every other value falls to native
    * account setup.
    */
   public final int mode;
   public final MainActivity activity;

   public BackgroundTask(MainActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final Object get() {
      try {
         int mode = this.mode;
         int i = 0;
         String result = null;
         MainActivity activity = this.activity;
         switch(mode) {
         case 0: {
            String currentVersion = activity.getAppVersionName();
            ReentrantLock lock = UpdateManager.downloadLock;
            Context appContext = activity.getApplicationContext();
            // The deadline is fixed before waiting for the lock, so the wait counts against it:
            // after the longest wait of 510 s, 60 s of the 570 s remain for the fetch.
            long deadline = SystemClock.elapsedRealtime() + 570000L;
            AtomicInteger activeDownloads = UpdateManager.activeDownloads;
            // Counts callers waiting for the lock; the finally below decrements it whether tryLock
            // succeeds, times out or is interrupted.
            activeDownloads.incrementAndGet();
            boolean acquired;
            try {
               if (lock.isLocked()) {
                  Log.i("ZalneRenUpdate", "файл выпуска уже качается — жду эту закачку, вторую не начинаю");
               }

               // Waits for a running download instead of starting a second one; an interruption is
               // treated the same as a timeout.
               acquired = lock.tryLock(510000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
               acquired = false;
            } finally {
               activeDownloads.decrementAndGet();
            }

            String payload;
            if (!acquired) {
               payload = new JSONObject().put("ok", false).put("error", "Обновление всё ещё качается прежней закачкой. Дождитесь её конца и нажмите «Скачать и обновить» ещё раз — второй раз качать не придётся.").toString();
            } else {
               try {
                  payload = (String) UpdateManager.fetchUpdate(appContext, currentVersion, "button", deadline).payload;
                  if (payload == null) {
                     payload = new JSONObject().put("ok", false).put("error", "файл выпуска не скачался").toString();
                  }
               } finally {
                  // Released only on the path that acquired it, even when fetchUpdate throws.
                  lock.unlock();
               }
            }

            return payload;
         }
         case 1: {
            String currentVersion = activity.getAppVersionName();
            String savedRelease = activity.getSharedPreferences("zalneren_update_watch", Context.MODE_PRIVATE).getString("last_release", null);
            if (savedRelease != null) {
               JSONObject release;
               try {
                  release = new JSONObject(savedRelease);
               } catch (Throwable e) {
                  // An unparsable saved release yields null, the same as no newer update.
                  return result;
               }

               String latestVersion = release.optString("version");
               Integer zero = 0;
               ArrayList latestParts = UpdateNotifier.parseVersion(latestVersion);
               if (latestParts != null) {
                  ArrayList currentParts = UpdateNotifier.parseVersion(currentVersion);
                  if (currentParts != null) {
                     // Example: latest 1.2.3 against current 1.2 compares 1=1, then 2=2, then 3>0,
                     // so the release JSON with current_version added is returned. The first
                     // unequal part decides, and equal versions or an older latest return null.
                     int max = Math.max(latestParts.size(), currentParts.size());
                     // Missing version parts count as 0
                     for (; i < max; i++) {
                        int latest = ((Number) (i >= 0 && i < latestParts.size() ? latestParts.get(i) : zero)).intValue();
                        int current = ((Number) (i >= 0 && i < currentParts.size() ? currentParts.get(i) : zero)).intValue();
                        if (latest != current) {
                           if (latest > current) {
                              result = release.put("current_version", currentVersion).toString();
                           }

                           return result;
                        }
                     }

                     return result;
                  }
               }
            }

            return result;
         }
         case 2: {
            return TunnelHelper.isLockdownEnabled(activity);
         }
         case 3: {
            return activity.buildAppListJson(null);
         }
         default: {
            ZalneRenNative nativeLib = ZalneRenNative.INSTANCE;
            String absolutePath = activity.getFilesDir().getAbsolutePath();
            return nativeLib.accountInit(absolutePath);
         }
         }
      } catch (Throwable thrown) {
         // Checked exceptions from any mode escape undeclared, through the unchecked get()
         // signature.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
