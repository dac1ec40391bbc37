package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

/**
 * Kind 0: the system refused a silent install, so the same file is installed again with the
 * person's confirmation. The broadcast stays open until it ends.
 */
public final class InstallFallbackTask implements Runnable {
    public final Context context;
    public final String path;
    public final String message;
    public final BroadcastReceiver.PendingResult pendingResult;
    public final int kind;

    public InstallFallbackTask(Context context, String path, String message, BroadcastReceiver.PendingResult pendingResult, int kind) {
        this.context = context;
        this.path = path;
        this.message = message;
        this.pendingResult = pendingResult;
        this.kind = kind;
    }

    @Override
    public final void run() {
        Context context = this.context;
        try {
            // silent is false: this install asks the person, so the tunnel check does not stop it.
            if (!SelfUpdateUtils.installPackage(context, this.path, false, 25000L, false)) {
                String status = SelfUpdateUtils.installStatus;
                ReportThrottle.reportOnce(context, "update_download_failed",
                        "установка с вопросом после отказа («" + StringUtils.truncate(20, this.message) + "»): "
                                + (status.length() == 0 ? "без объяснения" : status));
            }
        } catch (Throwable th) {
            Log.w("ZalneRenUpdate", "установка с вопросом не запустилась", th);
        } finally {
            this.pendingResult.finish();
        }
    }
}
