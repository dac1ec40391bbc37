package unnamed;

import org.json.JSONObject;
import org.zalneren.vpn.ZalneRenVpnService;

public final class VpnServiceAction implements ResultTransformer {
  public final int mode;
  public final ZalneRenVpnService service;

  public VpnServiceAction(ZalneRenVpnService service, int mode) {
    this.mode = mode;
    this.service = service;
  }

  @Override
  public final Object transform(Object value) {
    int i = this.mode;
    ZalneRenVpnService service = this.service;
    switch (i) {
      case 0:
        // Stores relay and obfuscation mode from a JSON report; malformed input is ignored
        String report = (String) value;
        try {
          JSONObject object = new JSONObject(report);
          // Missing keys fall back to defaults: {"relay":"r1"} sets reportRelay to "r1" and
          // reportMode to "none".
          service.reportRelay = object.optString("relay");
          service.reportMode = object.optString("obfuscation", "none");
        } catch (Throwable e) {
        }
        return UnitValue.INSTANCE;
      default:
        // A value that is not a Long throws ClassCastException; a long outside int range is
        // truncated by the cast.
        return service.protect((int) ((Long) value).longValue());
    }
  }
}
