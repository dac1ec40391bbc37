/*
 * Supplies one of two values for a context, chosen by kind. Kind 0 gives TunnelHelper's boot
 * count; any other kind gives the package's last update time in milliseconds since the epoch,
 * boxed as a Long.
 */
package unnamed;

import android.content.Context;

public final class LazySupplier implements ValueTask {
   public final int kind;

   public final Context context;

   public LazySupplier(Context context, int kind) {
      this.kind = kind;
      this.context = context;
   }

   @Override
   public final Object get() {
      int kind = this.kind;
      Context context = this.context;
      switch(kind) {
         case 0:
            return TunnelHelper.getBootCount(context);
         default:
            long lastUpdateTime = -1L;
            try {
               lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            } catch (Throwable e) {
               // stays -1 when the package info is unavailable
            }

            return lastUpdateTime;
      }
   }
}
