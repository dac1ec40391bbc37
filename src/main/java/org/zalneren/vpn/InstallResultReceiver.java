/*
 * Handles the result broadcast of a PackageInstaller session for the app's own update and picks
 * one of four outcomes. A request for user confirmation records the session id in preferences and
 * hands the system's confirmation intent to UpdateNotifier, while success clears that record. A
 * failure after the user was already asked and cancelled is dropped quietly, a refused silent
 * install is retried on a background thread through InstallFallbackTask, and anything else ends in
 * a one-time report. The asked_sessions preference links these calls: the confirmation step writes
 * it, later results read and clear it.
 */
package org.zalneren.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.util.Log;

import java.util.ArrayList;

import unnamed.CollectionUtils;
import unnamed.InstallFallbackTask;
import unnamed.ReportThrottle;
import unnamed.SelfUpdateUtils;
import unnamed.StringUtils;
import unnamed.UpdateNotifier;

/**
 * Итог установки обновления от PackageInstaller: если система просит подтверждения — зовём человека;
 * если тихую установку не дали — ставим заново с вопросом; иначе отмечаем сбой.
 */
public final class InstallResultReceiver extends BroadcastReceiver {

    private static final String TAG = "ZalneRenUpdate";
    private static final String PREFS = "zalneren_self_update";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without the app's own install-result action are ignored.
        if (!SelfUpdateUtils.areEqual(intent.getAction(), "org.zalneren.vpn.INSTALL_RESULT")) {
            return;
        }
        // A missing status reads as STATUS_FAILURE, so an incomplete intent ends up in the failure
        // handling below.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (message == null) {
            message = "";
        }
        // Свой номер сессии надёжнее системного, берём его, если он есть.
        int ownSession = intent.getIntExtra("org.zalneren.vpn.INSTALL_SESSION", -1);
        // Both ids default to -1; later uses check sessionId > 0 first, except the
        // forgetAskedSession calls, which get the raw value.
        int sessionId;
        if (ownSession > 0) {
            sessionId = ownSession;
        } else {
            sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        }

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) {
                Log.w(TAG, "система просит согласие, но намерения не дала");
                return;
            }
            // A context that is not an activity can only start this intent with
            // FLAG_ACTIVITY_NEW_TASK, so the flag is set before the intent is handed on.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.i(TAG, "система просит подтвердить установку — зову человека");
            if (sessionId > 0) {
                // Запоминаем сессию среди последних восьми, у которых спрашивали подтверждение.
                SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String stored = prefs.getString("asked_sessions", "");
                Iterable parts = StringUtils.split(stored != null ? stored : "", new char[]{','}, 6);
                ArrayList<Integer> sessions = new ArrayList<>();
                for (String part : (Iterable<String>) parts) {
                    Integer parsed = StringUtils.toIntOrNull(StringUtils.trim(part).toString());
                    if (parsed != null) {
                        sessions.add(parsed);
                    }
                }
                // Dropping the current id before appending moves a repeat to the end instead of
                // duplicating it: stored 3,5,7 with session 5 becomes 3,7,5.
                ArrayList<Integer> others = new ArrayList<>();
                for (Integer id : sessions) {
                    if (id.intValue() != sessionId) {
                        others.add(id);
                    }
                }
                ArrayList recent = CollectionUtils.plus(others, sessionId);
                prefs.edit()
                        .putString("asked_sessions", CollectionUtils.joinToString(CollectionUtils.takeLast(recent, 8), ",", null, null, null, 62))
                        .apply();
            }
            // The install path travels with the confirmation intent and may be null.
            UpdateNotifier.notifyUpdateReady(context, confirm, intent.getStringExtra("org.zalneren.vpn.INSTALL_PATH"));
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            Log.i(TAG, "обновление поставилось само");
            // On success the session no longer needs its asked mark.
            SelfUpdateUtils.forgetAskedSession(context, sessionId);
            return;
        }

        Log.w(TAG, "установка не прошла (" + status + "): " + message);
        boolean askedBefore = false;
        if (sessionId > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // This must be read before the forgetAskedSession call below.
            askedBefore = SelfUpdateUtils.readAskedSessions(prefs).contains(sessionId);
        }
        // Cleared whatever the outcome below, so a later broadcast for the same session is not
        // treated as already asked.
        SelfUpdateUtils.forgetAskedSession(context, sessionId);
        // Подтверждения уже спрашивали, и человек отменил установку сам.
        if (askedBefore && status == PackageInstaller.STATUS_FAILURE_ABORTED
                && !StringUtils.contains(message, "Permission denied", true)) {
            Log.i(TAG, "человек отказался от установки — не переспрашиваю");
            return;
        }

        // Reached by aborted sessions that were never asked, by ones whose message mentions
        // Permission denied, and by every other failure status.
        String path = intent.getStringExtra("org.zalneren.vpn.INSTALL_PATH");
        if (path == null) {
            path = "";
        }
        // The fallback needs all three: the attempt was silent, an install path is known, and the
        // failure was an abort or a permission denial.
        if (intent.getBooleanExtra("org.zalneren.vpn.INSTALL_SILENT", false) && path.length() > 0
                && (status == PackageInstaller.STATUS_FAILURE_ABORTED
                        || StringUtils.contains(message, "Permission denied", true))) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("silent_refused", true).apply();
            Log.i(TAG, "молча поставить не дали — ставлю с вопросом к человеку");
            // The worker gets the application context because the receiver context is not meant to
            // outlive onReceive, and goAsync keeps the broadcast open until the task finishes its
            // PendingResult.
            Context appContext = context.getApplicationContext();
            PendingResult result = goAsync();
            new Thread(new InstallFallbackTask(appContext, path, message, result, 0)).start();
            return;
        }
        // Every remaining failure ends in a ReportThrottle.reportOnce call keyed
        // update_download_failed, carrying the status message shortened through truncate.
        ReportThrottle.reportOnce(context, "update_download_failed",
                "установка: ".concat(StringUtils.truncate(40, message)));
    }
}
