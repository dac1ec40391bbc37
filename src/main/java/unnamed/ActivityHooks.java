package unnamed;

import android.app.Activity;

public abstract class ActivityHooks {
   public static void registerListener(Activity activity, LifecycleEvent event) {
      // Activities that are not LifecycleOwner, or that have no registry, are silently ignored.
      if(activity instanceof LifecycleOwner) {
         LifecycleRegistry tracker = ((LifecycleOwner)activity).getLifecycle();
         if(tracker != null) {
            tracker.handleLifecycleEvent(event);
         }
      }

   }
}
