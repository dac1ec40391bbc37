package unnamed;

import android.app.Activity;

public abstract class ActivityHooks {
   public static void registerListener(Activity activity, LifecycleEvent event) {
      // Activities that are not LifecycleHost, or that have no tracker, are silently ignored.
      if(activity instanceof LifecycleHost) {
         LifecycleTracker tracker = ((LifecycleHost)activity).getLifecycleTracker();
         if(tracker != null) {
            tracker.handleEvent(event);
         }
      }

   }
}
