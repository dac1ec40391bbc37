/*
 * Base for a context element that acts as a one-entry context under its own key: get and minusKey
 * test the key through areEqual, and fold applies the operation once with this element.
 */
package unnamed;

public abstract class ContextElementBase implements JobBase {
   public final ContextKey key;

   public ContextElementBase(ContextKey key) {
      this.key = key;
   }

   @Override
   public JobBase get(ContextKey key) {
      return SelfUpdateUtils.areEqual(this.getKey(), key) ? this : null;
   }

   @Override
   public final Object fold(Object initial, SuspendTwoArgFunction operation) {
      return operation.invoke(initial, this);
   }

   @Override
   public final ContextKey getKey() {
      return this.key;
   }

   @Override
   public ContextProvider minusKey(ContextKey key) {
      return SelfUpdateUtils.areEqual(this.getKey(), key) ? EmptyContext.INSTANCE : this;
   }

   @Override
   public final ContextProvider plus(ContextProvider context) {
      // Adding the empty context returns this unchanged; otherwise each element of the other
      // context is folded in with ContextCombiner(1), starting from this.
      return context == EmptyContext.INSTANCE ? this : (ContextProvider)context.fold(this, new ContextCombiner(1));
   }
}
