package unnamed;

import android.content.Intent;
import android.util.Log;

import com.zalneren.zalneren_app.MainActivity;

import org.zalneren.vpn.ZalneRenNative;

/**
 * Background work chosen by kind. Kind 0 opens the installer: it first waits until the app is
 * outside its own tunnel, then hands the launch to the main thread. Kind 1 sends one report line
 * to the core.
 */
public final class ReportTask implements Runnable {
    // How long an install waits for the app to leave its tunnel, as the watch's own install does.
    private static final long OUTSIDE_TUNNEL_WAIT_MS = 25000L;

    public final int kind;
    public final String reason;
    public final MainActivity activity;
    public final Intent intent;
    public final String path;
    public final SuspendTwoArgFunction callback;
    public final String summary;
    public final String device;

    /**
     * Kind 0: reason names who asked for the installer and goes to the log.
     */
    public ReportTask(String reason, MainActivity activity, Intent intent, String path, SuspendTwoArgFunction callback) {
        this.kind = 0;
        this.reason = reason;
        this.activity = activity;
        this.intent = intent;
        this.path = path;
        this.callback = callback;
        this.summary = null;
        this.device = null;
    }

    public ReportTask(String reason, String summary, String device, int kind) {
        this.kind = kind;
        this.reason = reason;
        this.summary = summary;
        this.device = device;
        this.activity = null;
        this.intent = null;
        this.path = null;
        this.callback = null;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                boolean outside;
                try {
                    outside = VpnSessionGuard.waitForInstall(OUTSIDE_TUNNEL_WAIT_MS, this.reason, false);
                } catch (Throwable th) {
                    Log.w("ZalneRenBridge", "установщик (" + this.reason + "): туннель не проверить", th);
                    outside = false;
                }
                // The launch itself needs the main thread; InstallerLaunchTask answers the callback
                // on every path.
                activity.runOnUiThread(new InstallerLaunchTask(outside, activity, this.intent, this.path, this.callback));
                return;
            }
            default:
                try {
                    ZalneRenNative.INSTANCE.accountReport(this.reason, this.summary, this.device);
                } catch (Throwable th) {
                    Log.d("ZalneRen", "о «" + this.reason + "» доложить не вышло", th);
                }
        }
    }
}
