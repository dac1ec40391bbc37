/*
 * Turns a one-argument callback into one of two actions picked by kind: kind 0 resumes the target
 * with the unit value, any other kind disposes it, and both return the unit value.
 */
package unnamed;

import kotlin.jvm.internal.Lambda;

public final class CallbackAdapter extends Lambda implements ResultTransformer {
   public final int kind;

   public final Object target;

   public CallbackAdapter(int kind, Object target) {
      // Arity 1: the cause is the only argument, and neither branch reads it.
      super(1);
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object transform(Object cause) {
      UnitValue unit = UnitValue.INSTANCE;
      switch(this.kind) {
         case 0:
            ((Resumable)this.target).resume(unit);
            break;
         default:
            ((Disposable)this.target).dispose();
      }

      return unit;
   }
}
