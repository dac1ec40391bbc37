/*
 * Tracks how many activities are started and resumed in the shared ProcessLifecycleOwner. From API
 * 29 it registers a PostLifecycleCallbacks on each new activity, which does the increments, while
 * this class does the decrements.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

public final class ActivityCallbacks extends LifecycleCallbacksAdapter {
    final ProcessLifecycleOwner lifecycle;

    public ActivityCallbacks(ProcessLifecycleOwner lifecycle2) {
        this.lifecycle = lifecycle2;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Activity pre-create callbacks only exist from API 29, so older versions instead set the
        // report fragment's listener to the owner's delayedStop.
        if (Build.VERSION.SDK_INT < 29) {
            Fragment fragment = activity.getFragmentManager()
                    .findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag");
            ((ReportFragment) fragment).listener = this.lifecycle.delayedStop;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ProcessLifecycleOwner lifecycle2 = this.lifecycle;
        // When the last resumed activity pauses, the pause is not reported at once; delayedPause
        // is posted on the owner's handler 700 ms later.
        if (--lifecycle2.resumeCount == 0) {
            Handler handler = lifecycle2.handler;
            handler.postDelayed(lifecycle2.delayedPause, 700L);
        }
    }

    @Override
    public void onActivityPreCreated(Activity activity, Bundle bundle) {
        ActivityApi29.registerCallbacks(activity, new PostLifecycleCallbacks(this.lifecycle));
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ProcessLifecycleOwner lifecycle2 = this.lifecycle;
        // ON_STOP is sent only when the start count reaches zero with dispatchResumeNeeded set.
        // pendingStop then lets the next first start send ON_START.
        if (--lifecycle2.startCount == 0 && lifecycle2.dispatchResumeNeeded) {
            lifecycle2.registry.handleLifecycleEvent(LifecycleEvent.ON_STOP);
            lifecycle2.pendingStop = true;
        }
    }
}
