/*
 * Post-start and post-resume callbacks, registered on each activity from API 29, that increment
 * the shared ProcessLifecycleOwner's counters.
 */
package unnamed;

import android.app.Activity;

public final class PostLifecycleCallbacks extends LifecycleCallbacksAdapter {
    final ProcessLifecycleOwner lifecycle;

    public PostLifecycleCallbacks(ProcessLifecycleOwner lifecycle2) {
        this.lifecycle = lifecycle2;
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
        this.lifecycle.activityResumed();
    }

    @Override
    public void onActivityPostStarted(Activity activity) {
        ProcessLifecycleOwner lifecycle2 = this.lifecycle;
        int i = lifecycle2.startCount + 1;
        lifecycle2.startCount = i;
        // Only the first start after a sent stop sends ON_START and clears pendingStop. A count
        // going from 1 to 2 sends nothing.
        if (i == 1 && lifecycle2.pendingStop) {
            lifecycle2.registry.handleLifecycleEvent(LifecycleEvent.ON_START);
            lifecycle2.pendingStop = false;
        }
    }
}
