/*
 * On each activity creation, attaches lifecycle reporting. On API 29 and up it registers
 * ReportFragment's callbacks on the activity, and on every level it adds a ReportFragment under a
 * fixed tag unless one is already there.
 */
package unnamed;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;

public final class LifecycleRegistrar extends LifecycleCallbacksAdapter {
   @Override
   public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      int reportState = ReportFragment.state;
      if(Build.VERSION.SDK_INT >= 29) {
         activity.registerActivityLifecycleCallbacks(new ReportFragment.LifecycleCallbacks());
      }

      FragmentManager manager = activity.getFragmentManager();
      if(manager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
         manager.beginTransaction().add(new ReportFragment(0), "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
         // Running pending transactions right away attaches the fragment now, so a later lookup by
         // tag already finds it.
         manager.executePendingTransactions();
      }

   }
}
