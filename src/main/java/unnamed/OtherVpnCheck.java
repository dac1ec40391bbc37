/*
 * Value task over a ConnectivityManager with two modes. Mode 0 delegates to a static method on the
 * VPN service class. Any other mode reports whether some VPN-transport network is present by
 * registering a temporary network callback and waiting briefly for it. In that mode the result is
 * a Boolean, or null when the API level is below 31 or the check threw.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zalneren.vpn.ZalneRenVpnService;

public final class OtherVpnCheck implements ValueTask {
  public final int mode;
  public final ConnectivityManager connectivityManager;

  public OtherVpnCheck(ConnectivityManager connectivityManager, int mode) {
    this.mode = mode;
    this.connectivityManager = connectivityManager;
  }

  @Override
  public final Object get() {
    ConnectivityManager cm = this.connectivityManager;
    switch (this.mode) {
      case 0:
        return ZalneRenVpnService.connectivityDeviceSetup(cm);
      default:
        // Null when the check is not available on this API level or failed
        if (Build.VERSION.SDK_INT < 31) return null;
        // Both are handed to the callback; the wait below reads result once the latch opens or
        // times out.
        final AtomicBoolean result = new AtomicBoolean(false);
        final CountDownLatch done = new CountDownLatch(1);
        NetworkAvailableCallback cb = new NetworkAvailableCallback(result, done);
        Boolean found = null;
        try {
          NetworkRequest request = Api31Compat.configureRequest(new NetworkRequest.Builder()
              .clearCapabilities().addTransportType(NetworkCapabilities.TRANSPORT_VPN)).build();
          cm.registerNetworkCallback(request, cb);
          // The await's return value is ignored, so on a timeout result keeps its current value,
          // false unless the callback changed it.
          done.await(1500, TimeUnit.MILLISECONDS);
          found = Boolean.valueOf(result.get());
        } catch (Throwable e) {
          Log.w("ZalneRenOtherVpn", "чужой VPN не проверить", e);
        } finally {
          try {
            // Unregistering runs on every path so the callback never outlives the check, and its
            // own exceptions are swallowed.
            cm.unregisterNetworkCallback(cb);
          } catch (Throwable ignored) {
          }
        }
        // found stays null if anything before the Boolean assignment threw.
        return found;
    }
  }
}
