package unnamed;

import android.util.Log;

import java.util.Collection;

/**
 * Stops a batch of call runtimes off the caller's thread. Kind 7: the pending and retired
 * runtimes of a stopped room; kind 8: the joins a room race left running.
 */
public final class RuntimeBatchStopper implements Runnable {
    public final int kind;
    public final Collection items;

    public RuntimeBatchStopper(int kind, Collection items) {
        this.kind = kind;
        this.items = items;
    }

    @Override
    public final void run() {
        for (final Object runtime : items) {
            CallRoomManager.stopRuntime((mobile.Runtime) runtime);
        }
        switch (kind) {
            case 7:
                Log.i("ZalneRenVideo", "из подготовленных комнат вышли: " + items.size());
                return;
            default:
                Log.i("ZalneRenVideo", "лишние входы гонки остановлены: " + items.size());
        }
    }
}
