package unnamed;

import android.content.Context;

/**
 * One Runnable per kind. Kind 2 runs the release, subscription and support check once
 * notifications are allowed, so the notices it finds can be shown. Kind 4 is the process
 * lifecycle's delayed pause: with no activity resumed it dispatches ON_PAUSE, and with none
 * started after that, ON_STOP.
 */
public final class CloseRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public CloseRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
                UpdateNotifier.INSTANCE.runUpdateCheck((Context) this.target, "уведомления разрешены", false);
                return;
            default: {
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) this.target;
                if (owner.resumeCount == 0) {
                    owner.dispatchResumeNeeded = true;
                    owner.registry.handleLifecycleEvent(LifecycleEvent.ON_PAUSE);
                }
                if (owner.startCount == 0 && owner.dispatchResumeNeeded) {
                    owner.registry.handleLifecycleEvent(LifecycleEvent.ON_STOP);
                    owner.pendingStop = true;
                }
                return;
            }
        }
    }
}
