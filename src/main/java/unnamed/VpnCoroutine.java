/*
 * Suspendable two-argument function whose behaviour depends on a mode number and a target object.
 * invoke makes a fresh instance through create, with the same mode and target bound to the given
 * continuation, then runs invokeSuspend on it with the unit value. Mode 0 probes a room through
 * the controller and yields unit. Other modes load split settings from the VPN service and yield
 * the config, or null on failure.
 */
package unnamed;

import android.util.Log;

import org.zalneren.vpn.ZalneRenVpnService;

public final class VpnCoroutine extends BaseCoroutine implements SuspendTwoArgFunction {
  public final int mode;
  public final Object target;

  @Override
  public final Object invoke(Object scope, Object continuation) {
    int i = this.mode;
    UnitValue unitValue = UnitValue.INSTANCE;
    LaunchScope launchScope = (LaunchScope) scope;
    CoroutineContinuation coroutineContinuation = (CoroutineContinuation) continuation;
    switch (i) {
      case 0:
        ((VpnCoroutine) create(coroutineContinuation, launchScope)).invokeSuspend(unitValue);
        return unitValue;
      default:
        // Other modes pass the result through, so the loaded config or null reaches the caller.
        return ((VpnCoroutine) create(coroutineContinuation, launchScope)).invokeSuspend(unitValue);
    }
  }

  @Override
  public final CoroutineContinuation create(CoroutineContinuation coroutineContinuation, Object obj) {
    int i = this.mode;
    Object obj2 = this.target;
    // The scope argument is ignored; the target is cast to the mode's type, so a mismatched target
    // throws ClassCastException here.
    switch (i) {
      case 0:
        return new VpnCoroutine((RoomBoostController) obj2, coroutineContinuation, 0);
      default:
        return new VpnCoroutine((ZalneRenVpnService) obj2, coroutineContinuation, 1);
    }
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    int i = this.mode;
    Object target = this.target;
    switch (i) {
      case 0:
        // The incoming result is checked first through MathUtils.throwOnFailure, before any work.
        MathUtils.throwOnFailure(obj);
        RoomBoostController.probeRoom((RoomBoostController) target);
        return UnitValue.INSTANCE;
      default:
        MathUtils.throwOnFailure(obj);
        SplitConfig currentSplitConfig = null;
        try {
          // Any throwable from loading is logged and swallowed, which leaves null as the result.
          currentSplitConfig = TunnelHelper.loadSplitSettings((ZalneRenVpnService) target);
        } catch (Throwable th) {
          Log.w("ZalneRenVpn", "список «мимо туннеля» не пересчитался", th);
        }
        return currentSplitConfig;
    }
  }

  public VpnCoroutine(Object obj, CoroutineContinuation coroutineContinuation, int i) {
    super(coroutineContinuation);
    this.mode = i;
    this.target = obj;
  }
}
