package org.zalneren.vpn;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.ref.Reference;

import unnamed.BackgroundTask2;
import unnamed.TunnelHelper;
import unnamed.UpdateNotifier;

/**
 * The death watchdog: an alarm the service keeps while the tunnel is wanted (a refusal of the core
 * takes it down). When it rings and the tunnel is wanted but no service lives in this process, the
 * system killed the VPN, and the person is told (notification 7315).
 */
public final class TunnelWatchdog extends BroadcastReceiver {
    /** Request code of the watchdog's alarm. */
    public static final int REQUEST_CODE = 7317;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The check runs on its own thread; goAsync keeps the broadcast open until it finishes.
        new Thread(new BackgroundTask2(this, context, goAsync())).start();
    }

    public static void runCheck(Context context) {
        if (!TunnelHelper.isWanted(context)) {
            return;
        }
        Reference liveRef = ZalneRenVpnService.live;
        if (liveRef != null && liveRef.get() != null) {
            return;
        }
        Log.w("ZalneRenWatchdog", "сторож гибели: туннель нужен, а службы нет — говорю человеку");
        UpdateNotifier.INSTANCE.notifyVpnKilled(context);
    }

    /** The alarm's broadcast to this receiver. */
    public static PendingIntent alarm(Context context) {
        return PendingIntent.getBroadcast(context, REQUEST_CODE, new Intent(context, TunnelWatchdog.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
