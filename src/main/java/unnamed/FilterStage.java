/*
 * Stage holding a key that stays in place while each predicate accepts it: append keeps this stage
 * when updateFn returns true, and otherwise yields a FailedStage carrying the key, new value,
 * scope and mode.
 */
package unnamed;

public final class FilterStage extends SelfUpdateUtils {
   public final Object key;

   public final int mode;

   public final VpnSessionGuard scope;

   public FilterStage(Object key, int mode, VpnSessionGuard scope) {
      super();
      // Mode 0 is refused: throw null raises a NullPointerException.
      if(mode == 0) {
         throw null;
      } else {
         this.key = key;
         this.mode = mode;
         this.scope = scope;
      }
   }

   @Override
   public final Object build() {
      return this.key;
   }

   @Override
   public final SelfUpdateUtils append(String newValue, ResultTransformer updateFn) {
      Object key = this.key;
      return (Boolean)updateFn.transform(key) ? this : new FailedStage(key, newValue, this.scope, this.mode);
   }
}
