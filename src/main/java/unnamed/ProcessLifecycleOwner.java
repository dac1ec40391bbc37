/*
 * Process-wide lifecycle owner singleton that counts activity resumes and drives a single
 * LifecycleRegistry. Each instance also builds a delayed-pause runnable and a delayed-stop
 * runnable. activityResumed acts only when the resume count goes from 0 to 1.
 */
package unnamed;

import android.os.Handler;

public final class ProcessLifecycleOwner implements LifecycleOwner {

    public Handler handler;

    public int startCount;

    public int resumeCount;

    public boolean dispatchResumeNeeded;

    public boolean pendingStop;

    public final LifecycleRegistry registry;

    public final CloseRunnable delayedPause;

    public final BaseBitmapDecoder delayedStop;

    public static final ProcessLifecycleOwner INSTANCE = new ProcessLifecycleOwner();

    {
        // Starting true lets the very first resume dispatch ON_RESUME directly.
        this.dispatchResumeNeeded = true;
        this.registry = new LifecycleRegistry(this);
        this.delayedPause = new CloseRunnable(4, this);
        this.delayedStop = new BaseBitmapDecoder(21, this);
        this.pendingStop = true;
    }

    @Override
    public final LifecycleRegistry getLifecycle() {
        return this.registry;
    }

    /**
     * On the 0-to-1 transition the registry gets ON_RESUME if none was dispatched yet. Otherwise a
     * pending delayed pause is cancelled instead, so no pause is reported.
     */
    public final void activityResumed() {
        int i = this.resumeCount + 1;
        this.resumeCount = i;
        if (i == 1) {
            if (this.dispatchResumeNeeded) {
                this.registry.handleLifecycleEvent(LifecycleEvent.ON_RESUME);
                this.dispatchResumeNeeded = false;
            } else {
                Handler handler = this.handler;
                handler.removeCallbacks(this.delayedPause);
            }
        }
    }
}
