/*
 * Network callback that sets a shared flag and releases a latch once any network becomes
 * available, so a thread waiting on the latch can then read the flag.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NetworkAvailableCallback extends ConnectivityManager.NetworkCallback {

    public final AtomicBoolean available;

    public final CountDownLatch latch;

    public NetworkAvailableCallback(AtomicBoolean available, CountDownLatch latch) {
        this.available = available;
        this.latch = latch;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        network.getClass();
        // The flag is set before countDown, so a waiter released by the latch sees true.
        this.available.set(true);
        this.latch.countDown();
    }
}
