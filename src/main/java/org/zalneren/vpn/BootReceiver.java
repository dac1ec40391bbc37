/*
 * Reacts to two broadcasts, device boot and replacement of this package, and decides whether to
 * start the tunnel service. onReceive filters the action and moves the work onto a BootTask thread
 * that holds the goAsync result, so the slow checks stay off the main thread. handleBootOrUpdate
 * holds the decision logic and takes the same updated flag. Its checks run in a fixed order:
 * update-watch scheduling, the was-it-wanted gate for updates, the foreign VPN check, VPN consent,
 * then the service start. Each refusal logs, may queue a deferred report and, on the update path
 * only, tries to notify the user.
 */
package org.zalneren.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import unnamed.AppState;
import unnamed.BootTask;
import unnamed.ChannelBuilder;
import unnamed.MathUtils;
import unnamed.SelfUpdateUtils;
import unnamed.Strings;
import unnamed.TunnelHelper;
import unnamed.UpdateNotifier;
import unnamed.VpnSessionGuard;

/**
 * Два сценария: телефон включился или приложение обновилось. Если не поднят чужой VPN и есть
 * согласие на запуск VPN, будим службу туннеля; после обновления — только если туннель был включён.
 */
public final class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "ZalneRenBoot";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        boolean updated = SelfUpdateUtils.areEqual(action, Intent.ACTION_MY_PACKAGE_REPLACED);
        boolean bootCompleted = SelfUpdateUtils.areEqual(action, Intent.ACTION_BOOT_COMPLETED);
        // Any other action ends here, before goAsync, so no pending result is left open.
        if (!bootCompleted && !updated) {
            return;
        }

        // Проверки и запуск службы идут в отдельном потоке, приёмник держим живым через goAsync().
        final PendingResult pr = goAsync();
        // The PendingResult handed to BootTask has to be finished once the work ends, or the
        // system keeps the broadcast pending until it times out.
        new Thread(new BootTask(this, ctx, updated, pr)).start();
    }

    public static void handleBootOrUpdate(Context context, boolean updated) {
        // Scheduled first, so it happens even when every later check bails out.
        AppState.scheduleUpdateWatch(context);
        if (updated) {
            // After an update the tunnel comes back only if it was wanted before; on boot this
            // gate is skipped and isWanted is consulted later only to decide whether to report.
            if (!TunnelHelper.isWanted(context)) {
                Log.i(TAG, "приложение обновилось, туннель был выключен — не трогаю");
                return;
            }
            Log.i(TAG, "приложение обновилось, а туннель был включён — возвращаю");
        } else {
            Log.i(TAG, "телефон включился — проверяю, надо ли поднимать туннель");
        }

        // Checked before consent, so a VPN run by another app is left in place rather than
        // replaced by this one.
        boolean foreignVpnUp = SelfUpdateUtils.areEqual(MathUtils.foreignVpnUp(context), Boolean.TRUE);
        if (foreignVpnUp) {
            Strings.log("поднят чужой VPN — свой после ", updated ? "обновления" : "включения",
                    " не поднимаю", TAG);
            // After an update the wanted check already passed above, so a report is always queued
            // here; on boot only if the tunnel was wanted.
            if (updated || TunnelHelper.isWanted(context)) {
                VpnSessionGuard.queueDeferredReport(context, "vpn", "после "
                        + (updated ? "обновления приложения" : "включения телефона")
                        + ": поднят чужой VPN — свой не поднимаю, чтобы его не снять");
            }
            return;
        }

        boolean consent;
        try {
            // prepare returns null when this app already holds VPN consent; any exception it
            // throws is treated as no consent.
            consent = VpnService.prepare(context) == null;
        } catch (Throwable e) {
            Log.w(TAG, "согласие на VPN проверить не вышло", e);
            consent = false;
        }
        if (!consent) {
            Strings.log("согласия на VPN нет — туннель после ", updated ? "обновления" : "включения",
                    " не поднимаю", TAG);
            if (TunnelHelper.isWanted(context)) {
                VpnSessionGuard.queueDeferredReport(context, "vpn",
                        "после " + (updated ? "обновления приложения" : "включения телефона")
                                + ": согласия на VPN нет — туннель не поднят");
            }
            // Only the update path notifies the user; a failing notification is logged and
            // swallowed so the method still returns normally.
            if (updated) {
                try {
                    UpdateNotifier.INSTANCE.notifyVpnNotStarted(context);
                } catch (Throwable e) {
                    Log.w(TAG, "и сказать об этом не вышло", e);
                }
            }
            return;
        }

        // The service gets the AUTOCONNECT action with BRING_BACK set to the updated flag, so it
        // is true only on the package-replaced path.
        Intent svc = new Intent(context, ZalneRenVpnService.class)
                .setAction("org.zalneren.vpn.AUTOCONNECT")
                .putExtra("org.zalneren.vpn.BRING_BACK", updated);
        try {
            // From API 26 a background app has to start services through the foreground-service
            // route, which is what the ChannelBuilder call is used for.
            if (Build.VERSION.SDK_INT >= 26) {
                ChannelBuilder.startForegroundService(context, svc);
            } else {
                context.startService(svc);
            }
        } catch (Throwable e) {
            // Система может не дать поднять службу; тогда оставляем отчёт и, после обновления,
            // сообщаем, что туннель не поднялся.
            Log.w(TAG, "не вышло разбудить службу после включения", e);

            // Same rule as the foreign VPN branch: always report after an update, on boot only if
            // the tunnel was wanted; the report kind here is panic instead of vpn.
            boolean report = true;
            if (!updated) {
                report = TunnelHelper.isWanted(context);
            }
            if (report) {
                VpnSessionGuard.queueDeferredReport(context, "panic",
                        "после " + (updated ? "обновления приложения" : "включения телефона")
                                + ": система не дала поднять службу (" + e.getClass().getSimpleName() + ")");
            }
            if (updated) {
                try {
                    UpdateNotifier.INSTANCE.notifyVpnNotStarted(context);
                } catch (Throwable notifyError) {
                    Log.w(TAG, "и сказать об этом не вышло", notifyError);
                }
            }
        }
    }
}
