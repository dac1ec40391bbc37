/*
 * Base dispatcher element registered under VpnSessionGuard.kindOne; subclasses implement dispatch
 * to run a block within a context. Lookup and removal accept either that key directly or a
 * ChainedDelegate key whose handler maps this dispatcher to an element.
 */
package unnamed;

public abstract class DispatcherBase extends ContextElementBase implements JobBase {
   public static final ChainedDelegate DispatcherKey = new ChainedDelegate(VpnSessionGuard.kindOne, DispatcherCast.INSTANCE);

   public DispatcherBase() {
      super(VpnSessionGuard.kindOne);
   }

   @Override
   public final JobBase get(ContextKey key) {
      if(key instanceof ChainedDelegate) {
         ChainedDelegate delegateKey = (ChainedDelegate)key;
         ContextKey ownKey = this.key;
         // A delegate key matches only when it is this element's key or chains to it; any other
         // key misses.
         if(ownKey != delegateKey && delegateKey.delegate != ownKey) {
            return null;
         }
         JobBase element = (JobBase)delegateKey.handler.transform(this);
         if(element != null) {
            return element;
         }
      } else if(VpnSessionGuard.kindOne == key) {
         return this;
      }

      return null;
   }

   public boolean isDispatchNeeded() {
      // Every dispatcher except UnconfinedDispatcher reports that dispatch is needed.
      return !(this instanceof UnconfinedDispatcher);
   }

   @Override
   public final ContextProvider minusKey(ContextKey key) {
      if(key instanceof ChainedDelegate) {
         ChainedDelegate delegateKey = (ChainedDelegate)key;
         ContextKey ownKey = this.key;
         if(ownKey != delegateKey && delegateKey.delegate != ownKey) {
            return this;
         }
         // Removal through a delegate key happens only when the handler yields an element; a null
         // result keeps this dispatcher in the context.
         if((JobBase)delegateKey.handler.transform(this) == null) {
            return this;
         }
      } else if(VpnSessionGuard.kindOne != key) {
         return this;
      }

      return EmptyContext.INSTANCE;
   }

   @Override
   public String toString() {
      return this.getClass().getSimpleName() + "@" + SharedUtils.identityHex(this);
   }

   public abstract void dispatch(ContextProvider context, Runnable block);
}
