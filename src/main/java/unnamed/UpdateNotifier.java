/*
 * Coordinates the app's background notices: release checks with optional self-install,
 * subscription changes, owner alerts and warnings when the VPN was stopped or not restarted.
 * runUpdateCheck is the throttled entry point. It initialises the native account layer, creates
 * the channels, runs checkForRelease and then checkSubscription, and afterwards uses the static
 * flags those calls set to decide when the next check may run. All persistent state lives in the
 * "zalneren_update_watch" preferences, which the methods share as the record of what has already
 * been told, installed or reported. Notification posts go through showNotification, and callers
 * save their "told" markers only when it returns true.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.NoWhenBranchMatchedException;

import org.json.JSONException;
import org.json.JSONObject;
import org.zalneren.vpn.ZalneRenNative;
import org.zalneren.vpn.ZalneRenVpnService;

public final class UpdateNotifier {
    /**
     * Set by checkForRelease when the tunnel is still coming up; runUpdateCheck resets it before
     * the checks and, if it is set afterwards, clears the throttle so the next call checks at
     * once.
     */
    public static volatile boolean recheckPending;
    /**
     * Set by checkForRelease when no path could reach the release server; runUpdateCheck reads it
     * to schedule a shorter retry.
     */
    public static volatile boolean checkFailed;
    public static final UpdateNotifier INSTANCE = new UpdateNotifier();
    /**
     * Guards checkOwnerAlert so that only one call at a time goes past the compareAndSet; any
     * other call returns true at once.
     */
    public static final AtomicBoolean ownerCheckRunning = new AtomicBoolean(false);
    /**
     * Guards runUpdateCheck the same way; it is released in the finally block, so early returns
     * and exceptions also free it.
     */
    public static final AtomicBoolean checkRunning = new AtomicBoolean(false);

    /**
     * Results are read fresh on every call, so a user who turns notifications back on is noticed
     * at the next check.
     */
    public static boolean notificationsEnabled(Context context) {
        return new NotificationPoster(context).notificationManager.areNotificationsEnabled();
    }

    /**
     * Records the ready file and the install intent even when notifications are off, so the app
     * can still offer the install manually.
     */
    public static void notifyUpdateReady(Context context, Intent openInstallIntent, String filePath) {
        createChannels(context);
        // Stored before the notification check, so VpnSessionGuard has the intent even when no
        // notice is posted.
        VpnSessionGuard.launchIntent = openInstallIntent;
        // An empty or null path leaves any earlier "ready_file" value in place.
        if (filePath != null && filePath.length() != 0) {
            context.getSharedPreferences("zalneren_update_watch", Context.MODE_PRIVATE).edit().putString("ready_file", filePath).apply();
        }
        if (!notificationsEnabled(context)) {
            Log.i("ZalneRenNotices", "обновление скачано, но уведомления выключены — поставит вручную");
            return;
        }
        Intent i = new Intent();
        i.setClassName(context.getPackageName(), "com.zalneren.zalneren_app.MainActivity");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("org.zalneren.open", "install");
        // The install action carries the open token, the same way showNotification adds it for
        // "install".
        i.putExtra("org.zalneren.open_token", VpnSessionGuard.getOpenToken(context));
        i.setData(Uri.parse("zalneren://install"));
        // Request code 7312 is also the id of the release notice; FLAG_UPDATE_CURRENT replaces the
        // extras of a matching pending intent instead of keeping stale ones.
        PendingIntent pending = PendingIntent.getActivity(context, 7312, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationBuilder builder = new NotificationBuilder(context, "zalneren_updates");
        builder.notification.icon = android.R.drawable.stat_sys_download_done;
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength("Обновление готово");
        builder.contentText = NotificationBuilder.limitCharSequenceLength("Скачано — нажмите, чтобы поставить");
        builder.addFlags(Notification.FLAG_AUTO_CANCEL);
        builder.contentIntent = pending;
        Notification n = builder.build();
        try {
            new NotificationPoster(context).postNotification(n);
            // After a successful post, the version recorded in "installed_self" is copied to
            // "told_about", which stops checkForRelease from also posting its "new version" notice
            // for that version.
            SharedPreferences watch = context.getSharedPreferences("zalneren_update_watch", Context.MODE_PRIVATE);
            String name = watch.getString("installed_self", "");
            if (name == null)
                name = "";
            // An empty "installed_self" leaves "told_about" unchanged.
            if (name.length() > 0)
                watch.edit().putString("told_about", name).apply();
        } catch (Throwable e) {
            Log.w("ZalneRenNotices", "уведомление об установке не показалось", e);
        }
    }

    public static void createChannels(Context context) {
        // Channels exist only on API 26 and above; below that the method does nothing.
        if (Build.VERSION.SDK_INT < 26)
            return;
        SupportNotifier.ensureNotificationChannel(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each of the four channels goes through the same prepare, create, describe, configure and
        // register sequence. Registering a channel id that already exists keeps the user's
        // settings, so calling this on every check is harmless.
        ChannelBuilder.prepare();
        NotificationChannel updatesChannel = NotificationChannels.createUpdatesChannel();
        ChannelSetup.describeUpdates(updatesChannel);
        ChannelBuilder.configure(updatesChannel);
        manager.createNotificationChannel(updatesChannel);
        ChannelBuilder.prepare();
        NotificationChannel accountChannel = NotificationChannels.createAccountChannel();
        ChannelSetup.describeAccount(accountChannel);
        ChannelBuilder.configure(accountChannel);
        manager.createNotificationChannel(accountChannel);
        ChannelBuilder.prepare();
        NotificationChannel protectionChannel = NotificationChannels.createProtectionChannel();
        ChannelSetup.describeProtection(protectionChannel);
        ChannelBuilder.configure(protectionChannel);
        manager.createNotificationChannel(protectionChannel);
        ChannelBuilder.prepare();
        NotificationChannel ownerChannel = NotificationChannels.createOwnerChannel();
        ChannelSetup.describeOwner(ownerChannel);
        ChannelBuilder.configure(ownerChannel);
        manager.createNotificationChannel(ownerChannel);
    }

    // Номер версии «1.2.3» в список чисел; в каждой части берутся только ведущие цифры.
    public static ArrayList parseVersion(String version) {
        // Returns null for blank input or for any part with no leading digits or more than nine of
        // them.
        if (StringUtils.isBlank(version))
            return null;
        List parts = StringUtils.split(StringUtils.trim(version).toString(), new char[]{'.'}, 6);
        ArrayList<Integer> numbers = new ArrayList<>(parts.size());
        for (String component : (List<String>) parts) {
            int length = component.length();
            // Cuts each part at its first non-digit: "1.2rc.3" gives [1, 2, 3], while "1.x" fails
            // because "x" leaves an empty part.
            for (int i = 0; i < length; i++) {
                if (!Character.isDigit(component.charAt(i))) {
                    component = component.substring(0, i);
                    break;
                }
            }
            // The nine-digit limit keeps parseInt inside int range, since 999999999 is below 2^31.
            if (component.length() == 0 || component.length() > 9)
                return null;
            numbers.add(Integer.valueOf(Integer.parseInt(component)));
        }
        return numbers;
    }

    /**
     * A null release clears the stored one. A release without a version is ignored and leaves the
     * previous entry in place.
     */
    public static void saveRelease(Context context, JSONObject release) {
        SharedPreferences watch = context.getSharedPreferences("zalneren_update_watch", Context.MODE_PRIVATE);
        if (release == null) {
            watch.edit().remove("last_release").apply();
        } else {
            String version = release.optString("version");
            if (version.length() == 0) return;
            watch.edit().putString("last_release", release.toString()).apply();
        }
    }

    /**
     * Malformed JSON is dropped silently. Only an "update" response is stored, and an "update"
     * response without "available" clears the stored release.
     */
    public static void parseUpdateResponse(Context context, String response) {
        JSONObject resp;
        try {
            resp = new JSONObject(response);
        } catch (Throwable th) {
            return;
        }
        if (SelfUpdateUtils.areEqual(resp.optString("response"), "update")) {
            saveRelease(context, resp.optJSONObject("available"));
        }
    }

    // Бит 0x200 в defaults: contentIntent по умолчанию (null), бит 0x400: silent по умолчанию (false).
    public static boolean showNotification(UpdateNotifier notifier, Context context, String channel, int id,
                                           String title, String text, String openAction, String deep, int icon,
                                           boolean priority, Intent contentIntent, boolean silent, int defaults) {
        // Callers pass 1536 (0x200 | 0x400), which forces the default intent and an audible
        // notice. 512 forces only the default intent and keeps the caller's silent flag, as
        // notifyVpnKilled needs.
        if ((defaults & 0x200) != 0) {
            contentIntent = null;
        }
        if ((defaults & 0x400) != 0) {
            silent = false;
        }
        Intent opener;
        if (contentIntent != null) {
            opener = contentIntent;
        } else {
            Intent intent = new Intent();
            intent.setClassName(context.getPackageName(), "com.zalneren.zalneren_app.MainActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (openAction != null) {
                intent.putExtra("org.zalneren.open", openAction);
            }
            // Only the install action receives the open token.
            if (SelfUpdateUtils.areEqual(openAction, "install")) {
                intent.putExtra("org.zalneren.open_token", VpnSessionGuard.getOpenToken(context));
            }
            intent.setData(Uri.parse("zalneren://".concat(deep)));
            opener = intent;
        }
        // Using the notification id as the request code gives each notification id its own pending
        // intent, so different notices do not overwrite each other's extras.
        PendingIntent pending = PendingIntent.getActivity(context, id, opener, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationBuilder builder = new NotificationBuilder(context, channel);
        builder.notification.icon = icon;
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength(title);
        builder.contentText = NotificationBuilder.limitCharSequenceLength(text);
        BridgeCall style = new BridgeCall(14, false);
        style.bigText = NotificationBuilder.limitCharSequenceLength(text);
        builder.setStyle(style);
        // Priority is 1 when true and 0 otherwise.
        builder.priority = priority ? 1 : 0;
        builder.addFlags(Notification.FLAG_AUTO_CANCEL);
        builder.contentIntent = pending;
        builder.silent = silent;
        Notification n = builder.build();
        // Failures are caught and logged, and false is returned so callers do not mark the notice
        // as told and will try again on a later check.
        try {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
            Log.i("ZalneRenNotices", "показано: ".concat(title));
            return true;
        } catch (Throwable e) {
            Log.w("ZalneRenNotices", "уведомление не показано", e);
            return false;
        }
    }

    /**
     * Runs at most once per 20 minutes (3600000 / 3 = 1200000 ms) unless force is set, and
     * overlapping calls return immediately.
     */
    public final void runUpdateCheck(Context context, String kind, boolean force) {
        Context app = context.getApplicationContext();
        if (!checkRunning.compareAndSet(false, true)) {
            return;
        }
        try {
            SharedPreferences watch = app.getSharedPreferences("zalneren_update_watch", 0);
            long now = System.currentTimeMillis();
            // A missing "looked_at" reads as 0, so the first call always passes the throttle.
            long sinceLast = now - watch.getLong("looked_at", 0);
            // A negative gap, for example after the clock moved back, skips the throttle instead
            // of blocking checks indefinitely.
            if (!force && 0 <= sinceLast && sinceLast < 3600000 / 3) return;
            // The time is stored before the checks run, so a check that crashes still counts as a
            // recent look.
            watch.edit().putLong("looked_at", now).apply();
            // Both flags are reset here so that values from an earlier run cannot affect this
            // run's rescheduling.
            recheckPending = false;
            checkFailed = false;
            Log.i("ZalneRenNotices", "смотрю выпуск и подписку (" + kind + ")");
            String home = app.getFilesDir().getAbsolutePath();
            // The native account layer is initialised with the files directory before any account
            // request is made.
            ZalneRenNative.INSTANCE.accountInit(home);
            createChannels(app);
            // Earlier exit reports are handled under VpnSessionGuard's lock so they do not run at
            // the same time as other users of that lock.
            synchronized (VpnSessionGuard.exitReportsLock) {
                VpnSessionGuard.reportPreviousExits(app);
            }
            // Release and subscription checks are wrapped separately, so a failure in one does not
            // skip the other.
            try {
                checkForRelease(app);
            } catch (Throwable e) {
                Log.w("ZalneRenNotices", "не вышло спросить про выпуск", e);
            }
            try {
                checkSubscription(app);
            } catch (Throwable e2) {
                Log.w("ZalneRenNotices", "не вышло спросить про подписку", e2);
            }
            SupportNotifier.pollSupport(app);
            // Removing "looked_at" lets the next call run at once. A failure instead backdates it
            // by 18 minutes, leaving 1200000 - 1080000 = 120000 ms, so a retry is allowed two
            // minutes later.
            if (recheckPending) {
                watch.edit().remove("looked_at").apply();
            } else if (checkFailed) {
                watch.edit().putLong("looked_at", now - 1080000).apply();
            }
        } finally {
            checkRunning.set(false);
        }
    }

    /**
     * Compares the subscription state from the native layer with the stored "active" or "inactive"
     * value and posts a notice only when it changes.
     */
    public final void checkSubscription(Context context) throws JSONException {
        String stateJson = ZalneRenNative.INSTANCE.accountState();
        if (stateJson == null) return;
        JSONObject o = new JSONObject(stateJson);
        // A missing state, a result without ok, or a missing result leaves the stored value as it
        // is.
        if (!o.optBoolean("ok", false)) return;
        JSONObject result = o.optJSONObject("result");
        if (result == null) return;
        SharedPreferences watch = context.getSharedPreferences("zalneren_update_watch", 0);
        // When logged out, the stored state is removed, so the first state seen after logging in
        // again is recorded without a notice.
        if (!result.optBoolean("logged_in", false)) {
            watch.edit().remove("subscription").apply();
            return;
        }
        String sub = result.optBoolean("subscription_active", false) ? "active" : "inactive";
        String old = watch.getString("subscription", "");
        if (old == null) old = "";
        // If the state is unchanged, nothing happens.
        if (old.equals(sub)) return;
        // The very first observation is only recorded, so installing or logging in never triggers
        // a "changed" notice.
        if (old.length() == 0) {
            watch.edit().putString("subscription", sub).apply();
            return;
        }
        // With notifications off, the new state is not stored, so the change is announced once
        // they are turned back on.
        if (!notificationsEnabled(context)) {
            Strings.log("подписка стала «", sub, "», но уведомления выключены", "ZalneRenNotices");
            return;
        }
        // Both notices use id 7313, so an "ended" notice is replaced by a later "active" one and
        // the reverse.
        boolean ok = sub.equals("inactive")
            ? showNotification(this, context, "zalneren_account", 7313,
                "Подписка закончилась", "VPN-серверы недоступны. Нажмите, чтобы продлить.",
                "account", "account/inactive", android.R.drawable.stat_sys_warning, true, null, false, 1536)
            : showNotification(this, context, "zalneren_account", 7313,
                "Подписка действует", "VPN-серверы снова доступны — можно подключаться.",
                null, "account/active", android.R.drawable.stat_sys_download_done, true, null, false, 1536);
        // The new state is stored only after a successful post; a failed post is retried on the
        // next check.
        if (ok) watch.edit().putString("subscription", sub).apply();
    }

    /**
     * Asks the release server for a newer version, counts and reports repeated failures, decides
     * whether to download and install on its own, and posts the "new version" notice at most once
     * per version.
     */
    public final void checkForRelease(Context context) throws IOException, InterruptedException, JSONException {
        String current;
        try {
            // If the installed version cannot be read, an empty string is sent as the current
            // version.
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (current == null)
                current = "";
        } catch (Throwable th) {
            current = "";
        }
        // While the tunnel is still connecting, the request is deferred: recheckPending makes
        // runUpdateCheck clear its throttle.
        if (SelfUpdateUtils.areEqual(ZalneRenVpnService.state, "connecting")) {
            Log.i("ZalneRenNotices", "туннель поднимается — про выпуск спрошу, когда встанет");
            recheckPending = true;
            return;
        }
        // A null reply from the native layer ends the check with no failure recorded.
        String resp = ZalneRenNative.INSTANCE.accountRequest("check_update", new JSONObject().put("current", current).toString());
        if (resp == null)
            return;
        String answer;
        // Any response other than "update" is treated as a failure. A tunnel that started
        // connecting during the request defers the check instead of counting a failure.
        if (!SelfUpdateUtils.areEqual(new JSONObject(resp).optString("response"), "update")) {
            if (SelfUpdateUtils.areEqual(ZalneRenVpnService.state, "connecting")) {
                Log.i("ZalneRenNotices", "туннель поднимается — отказ не в счёт, спрошу, когда встанет");
                recheckPending = true;
                return;
            }
            // "connected" state and an active VPN are tested separately. Only an active VPN
            // triggers a second attempt through SystemDownloadUpdater, and that attempt's reply
            // replaces the native one when it is non-null.
            boolean vpnPlainlyConnected = SelfUpdateUtils.areEqual(ZalneRenVpnService.state, "connected");
            boolean rerouted = SystemDownloadUpdater.isVpnActive(context);
            answer = rerouted ? SystemDownloadUpdater.checkUpdate(context, current, false) : null;
            if (answer == null) {
                // Ни ядро, ни повтор через туннель не ответили: считаем отказы одного пути и докладываем не чаще раза в 3 часа.
                answer = resp;
                String message;
                try {
                    JSONObject failure = new JSONObject(resp);
                    message = failure.optString("message");
                    if (message.length() == 0)
                        message = failure.optString("error");
                } catch (Throwable th) {
                    message = "";
                }
                // The reason is the server's "message", or its "error" when the message is empty,
                // with the common unreachable prefix removed and the text cut to 45 characters.
                String coreReason = StringUtils.truncate(45, StringUtils.removePrefix(message, "сервер обновлений недоступен: "));
                // An empty or missing tunnel path is shown as "?".
                String path = ZalneRenVpnService.connectedObfuscation;
                if (path == null)
                    path = "";
                if (path.length() == 0)
                    path = "?";
                String failWay;
                // The failure way names which paths were tried. A change of way starts a new
                // failure episode instead of continuing the current one.
                if (!vpnPlainlyConnected) {
                    failWay = "ядро не дозвонилось, туннеля нет";
                } else if (rerouted) {
                    failWay = "ни ядром, ни через туннель; путь ".concat(path);
                } else {
                    failWay = "ни ядром, ни через туннель: приложение мимо туннеля, путь ".concat(path);
                }
                SharedPreferences failPrefs = context.getSharedPreferences("zalneren_update_watch", Context.MODE_PRIVATE);
                // The stored episode consists of way, start time, count, last failure time and
                // last report time. Without a stored way, there is no episode.
                String savedWay = failPrefs.getString("check_failed_way", null);
                Episode old = savedWay == null ? null
                    : new Episode(savedWay, failPrefs.getLong("check_failed_since", 0L),
                        failPrefs.getInt("check_failed_count", 1),
                        failPrefs.getLong("check_failed_last_at", 0L),
                        failPrefs.getLong("check_failed_told_at", 0L));
                long now = System.currentTimeMillis();
                Outcome step;
                // An episode continues only if the way is the same and the previous failure was
                // less than 3 hours (10800000 ms) ago; otherwise a new episode starts and is
                // reported right away.
                if (old != null && old.way.equals(failWay) && 0L <= now - old.lastAt && now - old.lastAt < 10800000L) {
                    // The incremented count and the current time are passed into a copy of the
                    // stored episode.
                    Episode next = Episode.copy$default(old, old.count + 1, now, 0L, 19);
                    long sinceTold = now - old.toldAt;
                    // If a report was made less than 3 hours ago, the failure is only counted and
                    // not reported.
                    if (0L <= sinceTold && sinceTold < 10800000L) {
                        step = new Outcome(next, false, "");
                    } else {
                        // The summary gives the failure count and the episode's age. For example,
                        // 150 minutes is shown as "2 ч 30 мин", while anything under 120 minutes
                        // is shown in minutes only. A negative age is treated as zero.
                        long opened = now - old.since;
                        if (opened < 0L)
                            opened = 0L;
                        long min = opened / 60000L;
                        step = new Outcome(Episode.copy$default(next, 0, 0L, now, 15), true,
                            " (отказ " + next.count + " за " + (min < 120L ? min + " мин" : min / 60L + " ч " + min % 60L + " мин") + ")");
                    }
                } else {
                    // A new episode starts with count 1 and with start, last and told times all
                    // set to now.
                    step = new Outcome(new Episode(failWay, now, 1, now, now), true, "");
                }
                Episode episode = (Episode) step.value;
                boolean report = step.report;
                int count = episode.count;
                // Reports go through ReportThrottle, which can refuse them; the log line still
                // shows the count.
                if (report) {
                    Log.i("ZalneRenNotices", "про выпуск не спросить (" + count + "-й раз) — докладываю");
                    // The line combines the failure way, the optional summary and the trimmed
                    // reason from the native layer.
                    if (!ReportThrottle.reportOnce(context, "update_check_failed",
                            failWay + (String) step.extra + (coreReason.length() > 0 ? "; ядро: ".concat(coreReason) : ""))) {
                        Log.i("ZalneRenNotices", "строку о выпуске заглушил предел повторов — доложу со следующим отказом");
                        // When the throttle refuses the report, the told time returns to the
                        // episode's previous one, or to zero for a new episode, so the next
                        // failure is not held back by the 3-hour window.
                        if (old == null || old.since != episode.since)
                            old = null;
                        episode = Episode.copy$default(episode, 0, 0L, old != null ? old.toldAt : 0L, 15);
                    }
                } else {
                    Log.i("ZalneRenNotices", "про выпуск снова не спросить (" + count + "-й раз) — уже доложено");
                }
                // The episode is written back whether or not it was reported, so the count and
                // timing carry over between checks.
                context.getSharedPreferences("zalneren_update_watch", Context.MODE_PRIVATE).edit().putString("check_failed_way", episode.way)
                    .putLong("check_failed_since", episode.since).putInt("check_failed_count", episode.count)
                    .putLong("check_failed_last_at", episode.lastAt).putLong("check_failed_told_at", episode.toldAt).apply();
                // This makes runUpdateCheck schedule the two-minute retry.
                checkFailed = true;
            }
        } else {
            answer = resp;
        }
        // On the failure path, the answer is either the retry reply or the original failed reply,
        // so a failed check ends here after logging.
        JSONObject confirmed = new JSONObject(answer);
        if (!SelfUpdateUtils.areEqual(confirmed.optString("response"), "update")) {
            Log.w("ZalneRenNotices", "ядро не смогло спросить про выпуск: ".concat(answer));
            return;
        }
        SharedPreferences watch3 = context.getSharedPreferences("zalneren_update_watch", Context.MODE_PRIVATE);
        // A successful answer closes any failure episode and logs how many failures it had.
        if (watch3.contains("check_failed_way")) {
            Log.i("ZalneRenNotices", "про выпуск снова спрашивается — отказов было " + watch3.getInt("check_failed_count", 1));
            watch3.edit().remove("check_failed_way").remove("check_failed_since").remove("check_failed_count").remove("check_failed_last_at").remove("check_failed_told_at").apply();
        }
        JSONObject release = confirmed.optJSONObject("available");
        saveRelease(context, release);
        // With no "available" object, saveRelease has already cleared the stored release and there
        // is nothing to announce.
        if (release == null)
            return;
        String version = release.optString("version", "");
        // An empty version, or one equal to the installed version, ends the check.
        if (version.length() == 0 || version.equals(current))
            return;
        SharedPreferences watch4 = context.getSharedPreferences("zalneren_update_watch", Context.MODE_PRIVATE);
        int sdk = Build.VERSION.SDK_INT;
        // Below API 26, installs are always allowed; from 26 on, the package manager's permission
        // decides.
        boolean canInstall = !(sdk >= 26 && !context.getPackageManager().canRequestPackageInstalls());
        if (!canInstall) {
            Strings.log("вышла ", version, ", но ставить приложения нам не разрешено — скажу уведомлением", "ZalneRenNotices");
        }
        String tunnel;
        // The tunnel is kept only when it is connected through "video" or "dns"; for any other
        // state or path it is null, and downloads are not blocked by the tunnel.
        if (!SelfUpdateUtils.areEqual(ZalneRenVpnService.state, "connected")
                || (tunnel = ZalneRenVpnService.connectedObfuscation) == null
                || !tunnel.equals("video") && !tunnel.equals("dns")) {
            tunnel = null;
        }
        long now2 = System.currentTimeMillis();
        // Both values have the form "version|millis". The wait start is taken from "waiting_since"
        // when it refers to the current version, otherwise from a "found_release" entry for a
        // different version, and otherwise it is now.
        String waiting = watch4.getString("waiting_since", "");
        if (waiting == null)
            waiting = "";
        String found = watch4.getString("found_release", "");
        if (found == null)
            found = "";
        // С какого момента эта версия ждёт обновления: «версия|миллисекунды».
        long waitStart = now2;
        Number since;
        if (StringUtils.substringBefore(waiting, '|').equals(current) && (since = MathUtils.parseEpochMillis(now2, waiting)) != null) {
            waitStart = since.longValue();
        } else if (found.length() > 0 && !StringUtils.substringBefore(found, '|').equals(current)) {
            Number foundSince = MathUtils.parseEpochMillis(now2, found);
            if (foundSince != null)
                waitStart = foundSince.longValue();
        }
        // The record is rewritten only when it changes, and "found_release" is dropped once its
        // time has been taken over.
        if (!waiting.equals(current + "|" + waitStart)) {
            watch4.edit().putString("waiting_since", current + "|" + waitStart).remove("found_release").apply();
        }
        String meterNote;
        try {
            // Roaming is detected only on API 28 and above, on cellular networks without
            // NOT_ROAMING. Otherwise, a missing NOT_METERED marks the network as metered. No
            // network or an error means no restriction.
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            Network network = NetworkUtils.currentCarrier(context);
            NetworkCapabilities caps = (network == null || cm == null) ? null : cm.getNetworkCapabilities(network);
            boolean hasNetwork = caps != null;
            boolean cellular = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            boolean notRoaming = sdk >= 28 && caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
            boolean notMetered = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            if (hasNetwork) {
                if (sdk >= 28 && cellular && !notRoaming) {
                    meterNote = "роуминг";
                } else if (!notMetered) {
                    meterNote = "лимитная сеть";
                } else {
                    meterNote = null;
                }
            } else {
                meterNote = null;
            }
        } catch (Throwable th3) {
            Log.d("ZalneRenUpdate", "лимитность сети не узнали", th3);
            meterNote = null;
        }
        // На лимитной сети ждём Wi-Fi не дольше трёх суток.
        if (meterNote == null || meterNote.equals("лимитная сеть") && waitStart > 0L && now2 - waitStart >= 259200000L) {
            meterNote = null;
        }
        boolean autoUpdate;
        try {
            // Settings are read from result.settings, falling back to a top-level "settings". A
            // missing value or any error counts as auto-update on.
            String reply = ZalneRenNative.INSTANCE.accountRequest("get_settings", "{}");
            JSONObject result;
            JSONObject settings;
            if (reply == null || (result = new JSONObject(reply).optJSONObject("result")) == null
                    || (settings = result.optJSONObject("settings")) == null) {
                settings = new JSONObject(reply != null ? reply : "{}").optJSONObject("settings");
            }
            if (settings != null) {
                autoUpdate = settings.optBoolean("auto_update", true);
            } else {
                autoUpdate = true;
            }
        } catch (Throwable e) {
            Log.d("ZalneRenNotices", "настройку автообновления не прочитали", e);
            autoUpdate = true;
        }
        // "then" means the app may install by itself: it has install permission and auto-update is
        // on.
        boolean then = canInstall && autoUpdate;
        // For a version not yet installed by the app, the reason it is waiting is reported once
        // per version and reason. The order of checks picks the first reason that applies.
        if (!SelfUpdateUtils.areEqual(watch4.getString("installed_self", ""), version)) {
            boolean wantToSay = notificationsEnabled(context);
            String pendingWhy;
            if (!canInstall) {
                pendingWhy = "нет разрешения на установку";
            } else if (!autoUpdate) {
                pendingWhy = "автообновление выключено";
            } else if (SelfUpdateUtils.areEqual(tunnel, "dns")) {
                pendingWhy = "туннель через DNS";
            } else if (tunnel != null) {
                pendingWhy = "туннель через звонок";
            } else if (meterNote != null) {
                pendingWhy = meterNote.concat(", жду Wi-Fi");
            } else {
                pendingWhy = null;
            }
            // The reason notes when notifications are off, so that case is reported as its own
            // reason.
            if (pendingWhy != null && !wantToSay) {
                pendingWhy = pendingWhy.concat("; уведомления выключены");
            }
            // "pending_told" is stored only when ReportThrottle accepts the report, so a refused
            // report is tried again on a later check.
            if (pendingWhy != null && !SelfUpdateUtils.areEqual(watch4.getString("pending_told", ""), version + "|" + pendingWhy)
                    && ReportThrottle.reportOnce(context, "update_pending", version + ": " + pendingWhy)) {
                watch4.edit().putString("pending_told", version + "|" + pendingWhy).apply();
            }
        }
        // A version already marked in "installed_self" is not downloaded again. The video or dns
        // tunnel and a restricting network each block the automatic download and only log.
        if (then && !SelfUpdateUtils.areEqual(watch4.getString("installed_self", ""), version)) {
            if (tunnel != null) {
                Log.i("ZalneRenNotices", "вышла " + version + ", но туннель идёт через " + (tunnel.equals("dns") ? "DNS" : "звонок") + " — сам не качаю, спрошу человека");
            } else if (meterNote != null) {
                Log.i("ZalneRenNotices", "вышла " + version + ", но сеть — " + meterNote + ": сам не качаю, скачаю на Wi-Fi или по нажатию");
            } else {
                Strings.log("вышла ", version, " — качаю и ставлю сам", "ZalneRenNotices");
                Context app = context.getApplicationContext();
                ReentrantLock lock = UpdateManager.downloadLock;
                InstallResult install;
                // If the download lock is already held, this check gives way instead of waiting
                // for it.
                if (!lock.tryLock()) {
                    Log.i("ZalneRenUpdate", "файл выпуска уже качается по кнопке — сторож не мешает");
                    install = InstallResult.BUSY;
                } else {
                    try {
                        // The download and install run while holding the lock, and the finally
                        // block releases it on every path.
                        String apk = (String) UpdateManager.fetchUpdate(app, current, "watch", null).target;
                        if (apk == null) {
                            install = InstallResult.NO_FILE;
                        } else if (UpdateManager.activeDownloads.get() > 0) {
                            Log.i("ZalneRenUpdate", "человек ждёт в окне — ставить будет окно, не сторож");
                            install = InstallResult.HANDED_OVER;
                        } else {
                            // The version is marked before installing so that overlapping checks
                            // do not start a second install; a failed start removes the mark
                            // again.
                            watch4.edit().putString("installed_self", version).apply();
                            // A silent install is requested only on API 31 and above, and only if
                            // "zalneren_self_update" has not recorded "silent_refused".
                            if (SelfUpdateUtils.installPackage(context, apk,
                                    Build.VERSION.SDK_INT >= 31
                                        && !context.getSharedPreferences("zalneren_self_update", Context.MODE_PRIVATE).getBoolean("silent_refused", false),
                                    25000L, false)) {
                                install = InstallResult.STARTED;
                            } else {
                                install = InstallResult.FAILED;
                            }
                        }
                    } finally {
                        lock.unlock();
                    }
                }
                // Busy, handed over and started all return without posting a notice. A failed
                // start and a missing file fall through to the "new version" notice below.
                if (install.equals(InstallResult.BUSY)) {
                    return;
                }
                if (install.equals(InstallResult.HANDED_OVER)) {
                    watch4.edit().putString("installed_self", version).apply();
                    return;
                }
                if (install.equals(InstallResult.STARTED)) {
                    return;
                }
                if (install.equals(InstallResult.FAILED)) {
                    Log.w("ZalneRenNotices", "установка не запустилась — покажу уведомление");
                    String status = SelfUpdateUtils.installStatus;
                    // An empty install status is reported as "без объяснения".
                    ReportThrottle.reportOnce(context, "update_download_failed", "установка не запустилась: " + (status.length() == 0 ? "без объяснения" : status));
                    watch4.edit().remove("installed_self").apply();
                } else {
                    // Any result outside the five handled ones throws instead of being ignored.
                    if (!install.equals(InstallResult.NO_FILE)) {
                        throw new NoWhenBranchMatchedException();
                    }
                    Log.w("ZalneRenNotices", "файл выпуска не скачался — покажу уведомление");
                }
            }
        }
        // The "new version" notice is posted at most once per version. With notifications off,
        // nothing is stored, so the notice comes once they are turned on.
        if (!SelfUpdateUtils.areEqual(watch4.getString("told_about", ""), version)) {
            if (!notificationsEnabled(context)) {
                Strings.log("вышла ", version, ", но уведомления выключены — скажу, когда включат", "ZalneRenNotices");
                return;
            }
            // The size is divided by 1048576 and rounded, so 15728640 bytes gives 15. A missing
            // size, or anything under half of that unit, adds no size note.
            long megabytes = Math.round(release.optLong("size", 0L) / 1.048576E06);
            String sizeNote = megabytes > 0L ? Strings.wrap(megabytes, ", ", " МБ") : "";
            // The tunnel-specific and metered texts are used only when automatic install was
            // otherwise allowed; in every other case the plain text is shown.
            String text = SelfUpdateUtils.areEqual(tunnel, "video") && then
                ? Strings.concat("Вышла новая версия", sizeNote,
                    " — скачать сейчас? Сам не качаю: VPN идёт через звонок, и закачка на минуты заняла бы весь интернет. Нажмите — откроется обновление.")
                : SelfUpdateUtils.areEqual(tunnel, "dns") && then
                ? Strings.concat("Вышла новая версия", sizeNote,
                    ". Через DNS-обход её не скачать — подключитесь к Wi-Fi или включите VPN способом «Белые списки». Нажмите — откроется обновление.")
                : meterNote != null && then
                ? "Вышла новая версия" + sizeNote + ". Сам не качаю: "
                    + (meterNote.equals("роуминг") ? "вы в роуминге" : "сеть с лимитом трафика")
                    + " — скачаю на Wi-Fi. Нажмите, чтобы скачать сейчас."
                : "Вышла новая версия — нажмите, чтобы обновиться";
            // Uses id 7312, the same one notifyUpdateReady uses, and stores "told_about" only when
            // the post succeeds.
            if (showNotification(this, context, "zalneren_updates", 7312, "ZalneRen ".concat(version), text, "update",
                    "update/".concat(version), android.R.drawable.stat_sys_download_done, false, null, false, 1536)) {
                watch4.edit().putString("told_about", version).apply();
            }
        }
    }

    public final boolean checkOwnerAlert(Context context) {
        Context app = context.getApplicationContext();
        // Returns false only when the server says the caller is not the owner; every other case,
        // including errors, throttling and a check already running, returns true.
        if (!ownerCheckRunning.compareAndSet(false, true)) return true;
        try {
            SharedPreferences watch = app.getSharedPreferences("zalneren_update_watch", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long sinceLast = now - watch.getLong("owner_looked_at", 0);
            // Owner checks are limited to one every 4 minutes (240000 ms). A negative gap skips
            // the limit.
            if (0 <= sinceLast && sinceLast < 240000) return true;

            String home = app.getFilesDir().getAbsolutePath();
            ZalneRenNative.INSTANCE.accountInit(home);
            String reply = ZalneRenNative.INSTANCE.accountRequest("owner_alert", "{}");
            if (reply == null) return true;
            JSONObject resp = new JSONObject(reply);
            if (!SelfUpdateUtils.areEqual(resp.optString("response"), "owner_alert")) return true;
            // The look time is stored only after ownership is confirmed, so a non-owner reply does
            // not start the 4-minute wait.
            if (!resp.optBoolean("owner", false)) return false;

            watch.edit().putLong("owner_looked_at", now).apply();
            String headline = resp.optString("headline", "");
            // When there is no attention flag or no headline, any stored told state is cleared, so
            // the same headline is announced again if it comes back.
            if (!resp.optBoolean("attention", false) || headline.length() == 0) {
                if (watch.contains("owner_told")) {
                    Log.i("ZalneRenNotices", "у людей снова тихо (туннель поднят)");
                    watch.edit().remove("owner_told").remove("owner_told_at").apply();
                }
                return true;
            }
            String told = watch.getString("owner_told", "");
            if (told == null) told = "";
            long toldAt = watch.getLong("owner_told_at", 0);
            // The same headline is not repeated within 3 hours; a different headline is posted at
            // once.
            boolean recently = told.equals(headline) && 0 <= now - toldAt && now - toldAt < 10800000;
            if (recently) return true;

            createChannels(app);
            if (!notificationsEnabled(app)) {
                Log.i("ZalneRenNotices", "беда у людей («" + headline + "»), но уведомления выключены");
                return true;
            }
            boolean ok = showNotification(this, app, "zalneren_owner", 7314,
                "ZalneRen: у людей беда", headline, null, "owner/alert",
                android.R.drawable.stat_sys_warning, true, null, false, 1536);
            // The headline and time are stored only after a successful post.
            if (ok) watch.edit().putString("owner_told", headline).putLong("owner_told_at", now).apply();
            return true;
        } catch (Throwable e) {
            Log.w("ZalneRenNotices", "не вышло спросить сводку владельца", e);
            return true;
        } finally {
            ownerCheckRunning.set(false);
        }
    }

    public final void notifyVpnKilled(Context context) {
        createChannels(context);
        try {
            // An existing notice with id 7315 means the user has not dismissed it yet, so no new
            // one is posted. If the active notifications cannot be read, the method continues.
            StatusBarNotification[] active = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
            for (StatusBarNotification it : active) {
                if (it.getId() == 7315) {
                    return;
                }
            }
        } catch (Throwable th) {
        }
        SharedPreferences watch = context.getSharedPreferences("zalneren_update_watch", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // A negative gap, for example after the clock moved back, allows a new notice that plays a
        // sound. Defaults 512 keeps the computed silent flag, and "killed_told_at" is updated only
        // after a successful post.
        long sinceTold = now - watch.getLong("killed_told_at", 0L);
        // Не чаще раза в час; если уже говорили за последние сутки — без звука.
        if ((0L > sinceTold || sinceTold >= 3600000L) && showNotification(this, context, "zalneren_protection", 7315,
                "VPN остановлен системой",
                "Телефон закрыл ZalneRen, и VPN выключился. Нажмите, чтобы вернуть.",
                null, "bring-back-killed", android.R.drawable.stat_sys_warning, true, null,
                0L <= sinceTold && sinceTold < 86400000L, 512)) {
            watch.edit().putLong("killed_told_at", now).apply();
        }
    }

    /**
     * Uses id 7315 as well, so it replaces a pending "stopped by system" notice. Nothing is
     * stored, so every call posts it again.
     */
    public final void notifyVpnNotStarted(Context context) {
        createChannels(context);
        showNotification(this, context, "zalneren_protection", 7315, "VPN не включился после обновления",
                "Новая версия ZalneRen установлена, но система не дала включить VPN в фоне. Нажмите, чтобы открыть приложение и подключиться.",
                null, "bring-back", android.R.drawable.stat_sys_warning, true, null, false, 1536);
    }
}
