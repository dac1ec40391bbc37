/*
 * Runs one of several background jobs, picked by taskId, with first and second holding that job's
 * two arguments. Task 0 checks a saved update file and posts it to the activity. Task 2 asks the
 * activity for a hint flag and posts task 3 to the UI thread, which hands the flag to a
 * BridgeResult, and task 1 hands over a string the same way. Task 4 runs the tunnel watchdog for a
 * broadcast and task 5 an update check for a scheduled job, each finishing its caller. Task 6 and
 * other ids stop call runtimes.
 */
package unnamed;

import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.zalneren.zalneren_app.MainActivity;

import java.io.File;
import java.util.List;

import org.zalneren.vpn.TunnelWatchdog;
import org.zalneren.vpn.UpdateWatchJob;

public final class BackgroundTask2 implements Runnable {
    /**
     * Selects the branch in run(). first and second are cast to the types that branch expects, so
     * a pair that does not match the id fails with ClassCastException.
     */
    public final int taskId;
    public final Object first;
    public final Object second;

    /**
     * For task 2 the result goes into first and the activity into second, the reverse of the
     * argument order.
     */
    public BackgroundTask2(MainActivity activity, BridgeResult result) {
        this.taskId = 2;
        this.second = activity;
        this.first = result;
    }

    public BackgroundTask2(int taskId, Object first, Object second) {
        this.taskId = taskId;
        this.first = first;
        this.second = second;
    }

    /**
     * Task 4 serves a broadcast receiver. run() finishes the pending result in a finally block, so
     * the broadcast is closed even if the check throws.
     */
    public BackgroundTask2(TunnelWatchdog watchdog, Context context, BroadcastReceiver.PendingResult pendingResult) {
        this.taskId = 4;
        this.first = context;
        this.second = pendingResult;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            // Keeps the file saved under ready_file only if it still exists, belongs to this
            // package and has a higher version code than the installed app. In every other case
            // the key is removed.
            case 0: {
                final Context context = (Context) this.first;
                final MainActivity activity = (MainActivity) this.second;

                SharedPreferences sharedPreferences = context.getSharedPreferences("zalneren_update_watch", Context.MODE_PRIVATE);
                String readyFile = null;
                String file = sharedPreferences.getString("ready_file", null);
                if (file != null) {
                    try {
                        // Canonical paths resolve '..' and symlinks, so the prefix test compares
                        // real locations. The trailing separator keeps a sibling folder such as
                        // updates2 from matching.
                        File canonicalFile = new File(file).getCanonicalFile();
                        File parentFile = new File(context.getFilesDir(), "updates");
                        String string = parentFile.getCanonicalPath() + File.separator;
                        String path = canonicalFile.getPath();
                        // Only a non-empty file inside our own updates folder is inspected.
                        PackageInfo obtain = null;
                        if (path.startsWith(string) && canonicalFile.isFile() && canonicalFile.length() > 0) {
                            obtain = context.getPackageManager().getPackageArchiveInfo(canonicalFile.getPath(), 0);
                        }
                        PackageInfo mypi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        boolean sameApk = obtain != null && SelfUpdateUtils.areEqual(obtain.packageName, context.getPackageName());
                        // From API 28 the long version code comes from VersionCodes, and before
                        // that the int versionCode is used. Example: installed 41 and archive 42
                        // is newer; equal codes are not.
                        boolean newer = sameApk && ((Build.VERSION.SDK_INT >= 28) ? VersionCodes.obtain(obtain) : obtain.versionCode) > ((Build.VERSION.SDK_INT >= 28) ? VersionCodes.obtain(mypi) : mypi.versionCode);
                        if (newer) {
                            readyFile = file;
                        }
                    } catch (Throwable th) {
                        // Any throw, such as a failed package lookup, leaves readyFile null, which
                        // clears the saved key below.
                        Log.d("ZalneRenNotices", "готовый файл выпуска не разобран", th);
                    }
                    if (readyFile == null) {
                        Log.i("ZalneRenNotices", "готового файла выпуска больше нет (удалён, не наш или не новее стоящей версии)");
                        sharedPreferences.edit().remove("ready_file").apply();
                    }
                }
                if (readyFile != null) {
                    // BridgeTask3 works on the activity, so it is posted to the UI thread.
                    activity.runOnUiThread(new BridgeTask3(activity, readyFile, 1));
                }
                return;
            }
            case 1:
                ((BridgeResult) this.first).deliver(((String) this.second));
                return;
            // Task 3 is the one that task 2 posts to the UI thread; it delivers the boxed hint
            // flag.
            case 3:
                ((BridgeResult) this.first).deliver(this.second);
                return;
            // Stops each runtime in the list through CallRoomManager. The separate runtime in
            // second, if any, is then stopped directly with a 3000 argument, and a failure there
            // is logged, not thrown.
            case 6: {
                List list = (List) this.first;
                mobile.Runtime exceptRuntime = (mobile.Runtime) this.second;
                for (Object runtime : list) {
                    CallRoomManager.stopRuntime((mobile.Runtime) runtime);
                }
                if (exceptRuntime != null) {
                    try {
                        exceptRuntime.stop(3000L);
                        Log.i("ZalneRenVideo", "из комнаты вышли (в фоне)");
                        return;
                    } catch (Throwable th3) {
                        StringBuilder sb = new StringBuilder("выход из комнаты не дождались: ");
                        sb.append(th3.getMessage());
                        Log.w("ZalneRenVideo", sb.toString());
                        return;
                    }
                }
                return;
            }
            // Any id not handled by the other cases treats first as a PendingCall and second as a
            // room name, and stops that call's runtime.
            default: {
                PendingCall pendingCall = (PendingCall) this.first;
                String str = (String) this.second;
                CallRoomManager.stopRuntime(pendingCall.runtime);
                Log.i("ZalneRenVideo", "из дополнительной комнаты " + str + " вышли");
                return;
            }

            case 2: {
                MainActivity activity = (MainActivity) this.second;
                BridgeResult result = (BridgeResult) this.first;
                boolean shouldShow = false;
                // If asking fails, the failure is logged and false is used, so the result still
                // gets a value.
                try {
                    shouldShow = activity.shouldShowAlwaysOnHint();
                } catch (Throwable th) {
                    Log.w("ZalneRenBridge", "подсказка «Постоянная VPN»: спросить не вышло", th);
                }

                // The flag is boxed into a new task 3 that runs on the UI thread.
                activity.runOnUiThread(new BackgroundTask2(3, result, shouldShow));
                return;
            }
            case 4: {
                Context context = (Context) this.first;
                BroadcastReceiver.PendingResult result = (BroadcastReceiver.PendingResult) this.second;
                try {
                    TunnelWatchdog.runCheck(context);
                } catch (Throwable th) {
                    Log.w("ZalneRenWatchdog", "сторож гибели: сбой", th);
                } finally {
                    result.finish();
                }

                return;
            }

            case 5: {
                UpdateWatchJob job = (UpdateWatchJob) this.first;
                JobParameters params = (JobParameters) this.second;

                try {
                    UpdateNotifier updateNotifier = UpdateNotifier.INSTANCE;
                    updateNotifier.runUpdateCheck(job, "фоновая задача", false);
                } catch (Throwable th) {
                    Log.w("ZalneRenUpdateWatch", "не вышло спросить про выпуск и подписку", th);
                } finally {
                    // Passing false to jobFinished tells the scheduler not to reschedule this run,
                    // and finally makes the call happen even after a failure.
                    job.jobFinished(params, false);
                }

                return;
            }
        }
    }
}
