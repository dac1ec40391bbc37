package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;

/**
 * Copy of androidx.lifecycle.ReportFragment: a fragment without a view, added to every activity,
 * that reports the activity's lifecycle events to the activity's own lifecycle. From API 29 the
 * LifecycleCallbacks registered on the activity report them instead and the fragment stays silent.
 */
public final class ReportFragment extends Fragment {
    /**
     * Stands in for ReportFragment.Companion, which LifecycleRegistrar reads before adding the
     * fragment; it carries no data.
     */
    public static int state;

    // 0 is the report fragment that LifecycleRegistrar adds.
    public final int kind;

    /**
     * The process lifecycle's listener (ProcessLifecycleOwner.delayedStop). Below API 29 it learns of each
     * activity start and resume through this fragment.
     */
    public BaseBitmapDecoder listener;

    public ReportFragment(int kind) {
        this.kind = kind;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dispatch(LifecycleEvent.ON_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseBitmapDecoder listener = this.listener;
        if (listener != null) {
            listener.onStart();
        }
        dispatch(LifecycleEvent.ON_START);
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseBitmapDecoder listener = this.listener;
        if (listener != null) {
            listener.onResume();
        }
        dispatch(LifecycleEvent.ON_RESUME);
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatch(LifecycleEvent.ON_PAUSE);
    }

    @Override
    public void onStop() {
        super.onStop();
        dispatch(LifecycleEvent.ON_STOP);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dispatch(LifecycleEvent.ON_DESTROY);
        // The listener is process-wide; a destroyed activity's fragment lets go of it.
        this.listener = null;
    }

    private void dispatch(LifecycleEvent event) {
        if (Build.VERSION.SDK_INT < 29) {
            ActivityHooks.registerListener(getActivity(), event);
        }
    }

    /**
     * From API 29, reports the events right after the activity's own creation, start and resume,
     * and right before its pause, stop and destruction.
     */
    public static final class LifecycleCallbacks extends LifecycleCallbacksAdapter {
        @Override
        public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
            ActivityHooks.registerListener(activity, LifecycleEvent.ON_CREATE);
        }

        @Override
        public void onActivityPostStarted(Activity activity) {
            ActivityHooks.registerListener(activity, LifecycleEvent.ON_START);
        }

        @Override
        public void onActivityPostResumed(Activity activity) {
            ActivityHooks.registerListener(activity, LifecycleEvent.ON_RESUME);
        }

        @Override
        public void onActivityPrePaused(Activity activity) {
            ActivityHooks.registerListener(activity, LifecycleEvent.ON_PAUSE);
        }

        @Override
        public void onActivityPreStopped(Activity activity) {
            ActivityHooks.registerListener(activity, LifecycleEvent.ON_STOP);
        }

        @Override
        public void onActivityPreDestroyed(Activity activity) {
            ActivityHooks.registerListener(activity, LifecycleEvent.ON_DESTROY);
        }
    }
}
