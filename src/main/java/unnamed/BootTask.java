package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import org.zalneren.vpn.BootReceiver;

/**
 * The boot receiver's work off the main thread. The broadcast stays open until it ends.
 */
public final class BootTask implements Runnable {
    public final BootReceiver receiver;
    public final Context context;
    public final boolean updated;
    public final BroadcastReceiver.PendingResult pendingResult;

    public BootTask(BootReceiver receiver, Context context, boolean updated, BroadcastReceiver.PendingResult pendingResult) {
        this.receiver = receiver;
        this.context = context;
        this.updated = updated;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void run() {
        try {
            BootReceiver.handleBootOrUpdate(this.context, this.updated);
        } catch (Throwable th) {
            Log.w("ZalneRenBoot", "после включения: сбой", th);
        } finally {
            // finish() sits in finally, so the broadcast is released even when the work throws.
            this.pendingResult.finish();
        }
    }
}
