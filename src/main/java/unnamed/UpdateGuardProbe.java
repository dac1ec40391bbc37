package unnamed;

import android.util.Log;

/**
 * Test hook (debug builds only): runs the update guard's wait as an install would and logs what
 * the guard holds.
 */
public final class UpdateGuardProbe implements Runnable {

    @Override
    public final void run() {
        try {
            boolean outside = VpnSessionGuard.waitForInstall(25000L, "проба стража", false);
            Log.w("ZalneRenUpdate", "СТЕНД страж: мимо туннеля=" + outside
                    + " внутри=" + TunnelHelper.isInsideTunnelActive()
                    + " держу ещё " + Math.max(0L, VpnSessionGuard.captureDeadline()) / 1000L + " с");
        } catch (Throwable th) {
            Log.e("ZalneRenUpdate", "СТЕНД страж сорвался", th);
        }
    }
}
