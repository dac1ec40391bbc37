/*
 * Runs one action on the given VPN service, picked by variant: registration, install hint,
 * tunnel-up handling, a rebuild for update, or releasing the hold. Any other value runs an update
 * check followed by a conditional support poll.
 */
package unnamed;

import android.util.Log;

import org.zalneren.vpn.ZalneRenVpnService;

public final class ServiceCallTask implements Runnable {
    public final int variant;
    public final ZalneRenVpnService service;

    public ServiceCallTask(ZalneRenVpnService service, int variant) {
        this.variant = variant;
        this.service = service;
    }

    @Override
    public final void run() {
        ZalneRenVpnService service = this.service;
        switch (this.variant) {
            case 0:
                ZalneRenVpnService.ensureRegistered(service);
                return;
            case 1:
                ZalneRenVpnService.sendInstallHintSafely(service);
                return;
            case 2:
                ZalneRenVpnService.onTunnelUp(service);
                return;
            case 3:
                service.rebuildForUpdate();
                return;
            case 4:
                service.releaseHold("защиту от утечек выключили");
                return;
            default:
                // Each step has its own try, so a failed update check still lets the support poll
                // run. Errors go only to debug logs.
                try {
                    UpdateNotifier.INSTANCE.runUpdateCheck(service, "экран включили", false);
                } catch (Throwable th) {
                    Log.d("ZalneRenVpn", "спросить про выпуск не вышло", th);
                }
                try {
                    // Support is polled only while the tunnel state equals "connected" and
                    // shouldPollSupport also agrees.
                    if (SelfUpdateUtils.areEqual(ZalneRenVpnService.state, "connected") && SupportNotifier.shouldPollSupport(service, true)) {
                        SupportNotifier.pollSupport(service);
                    }
                } catch (Throwable th) {
                    Log.d("ZalneRenVpn", "переписку поддержки не спросили", th);
                }
                return;
        }
    }
}
