package unnamed;

import android.util.Log;

/**
 * Stops one call runtime off the caller's thread. Kind 2: a retired runtime; kind 3: the runtime a
 * switch of sessions replaced.
 */
public final class RuntimeStopper implements Runnable {
    public final mobile.Runtime runtime;
    public final int kind;

    public RuntimeStopper(mobile.Runtime runtime, int kind) {
        this.runtime = runtime;
        this.kind = kind;
    }

    @Override
    public final void run() {
        CallRoomManager.stopRuntime(runtime);
        switch (kind) {
            case 2:
                Log.i("ZalneRenVideo", "снятую с учёта комнату остановили");
                return;
            default:
                Log.i("ZalneRenVideo", "из прежней комнаты вышли (в фоне)");
        }
    }
}
