/*
 * Two-argument callback whose behaviour is selected by variant. Variant 0 joins job elements into
 * a comma-separated string. Variant 1 folds an element into a context chain while keeping the
 * VpnSessionGuard.kindOne entry last. The remaining variants log the (opened, detail) outcome of
 * an installer launch and return UnitValue.
 */
package unnamed;

import android.util.Log;

public final class ContextCombiner implements SuspendTwoArgFunction {
    public final int variant;

    public ContextCombiner(int variant) {
        this.variant = variant;
    }

    @Override // unnamed.SuspendTwoArgFunction
    public final Object invoke(Object obj, Object obj2) {
        UnitValue unitValue = UnitValue.INSTANCE;
        switch (this.variant) {
            case 0:
                String acc = (String) obj;
                JobBase element = (JobBase) obj2;
                // An empty accumulator takes the element alone: "" with A gives "A", then "A" with
                // B gives "A, B".
                return acc.length() == 0 ? element.toString() : acc + ", " + element;
            case 1:
                ContextProvider acc2 = (ContextProvider) obj;
                JobBase element2 = (JobBase) obj2;
                // The element's key is removed first, so an element with the same key replaces the
                // older one instead of appearing twice.
                ContextProvider minusKey = acc2.minusKey(element2.getKey());
                EmptyContext emptyContext = EmptyContext.INSTANCE;
                // If nothing else remains, the element alone is the whole context.
                if (minusKey == emptyContext) {
                    return element2;
                }
                VpnSessionGuard vpnSessionGuard = VpnSessionGuard.kindOne;
                DispatcherBase dispatcherBase = (DispatcherBase) minusKey.get(vpnSessionGuard);
                if (dispatcherBase == null) {
                    // Without a kindOne entry the element is simply appended after the rest.
                    return new CombinedContext(minusKey, element2);
                }
                ContextProvider contextProviderMinusKey = minusKey.minusKey(vpnSessionGuard);
                // The kindOne entry D is pulled out and re-added last. For the remainder R and
                // element E this gives ((R, E), D), or (E, D) when R is empty.
                return contextProviderMinusKey == emptyContext ? new CombinedContext(element2, dispatcherBase) : new CombinedContext(new CombinedContext(contextProviderMinusKey, element2), dispatcherBase);
            case 2: {
                boolean opened = ((Boolean) obj).booleanValue();
                String detail = (String) obj2;
                // Success and failure are both logged; a null detail prints as nothing.
                Log.w("ZalneRenBridge", "СТЕНД установщик открыт: " + opened + " " + (detail == null ? "" : detail));
                return unitValue;
            }
            case 3: {
                boolean opened = ((Boolean) obj).booleanValue();
                String detail = (String) obj2;
                // Variant 3 and the default log only a failed open.
                if (!opened) {
                    Log.w("ZalneRenBridge", "отложенный установщик не открылся: " + detail);
                }
                return unitValue;
            }
            default: {
                boolean opened = ((Boolean) obj).booleanValue();
                String detail = (String) obj2;
                if (!opened) {
                    Log.w("ZalneRenBridge", "установщик по готовому файлу не открылся: " + detail);
                }
                return unitValue;
            }
        }
    }
}
