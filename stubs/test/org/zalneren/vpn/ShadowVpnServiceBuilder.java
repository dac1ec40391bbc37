// Stand-in for the Android system's side of android.net.VpnService.Builder, which Robolectric does
// not run (addAddress needs Android's own InetAddress.parseNumericAddress, addDisallowedApplication
// and establish a binder to the system's package and VPN managers). The builder records what the
// service sets; establish() hands out a descriptor of a temporary file that stands for the TUN
// device and keeps the settings it was built with, as the system keeps a VPN's configuration:
// ShadowVpnServiceBuilder.last() is the tunnel established last. robolectric.properties registers it.
package org.zalneren.vpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** One established tunnel: the settings it was built with and its descriptor. */
    public static final class Tunnel {
        public String session;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> disallowedApps = new ArrayList<>();
        public boolean blocking;
        public ParcelFileDescriptor descriptor;
    }

    private static final List<Tunnel> established = new CopyOnWriteArrayList<>();

    @RealObject
    private VpnService.Builder real;

    private final Tunnel tunnel = new Tunnel();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        tunnel.session = session;
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        tunnel.addresses.add(numeric(address) + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        tunnel.routes.add(numeric(address) + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        tunnel.dnsServers.add(numeric(address));
        return real;
    }

    /** As on a device, an app that is not installed is refused. */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        tunnel.disallowedApps.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        tunnel.blocking = blocking;
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File device = File.createTempFile("tun", ".dev");
            device.deleteOnExit();
            tunnel.descriptor = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        established.add(tunnel);
        return tunnel.descriptor;
    }

    /** The tunnel established last, or null. */
    public static Tunnel last() {
        return established.isEmpty() ? null : established.get(established.size() - 1);
    }

    @Resetter
    public static void reset() {
        established.clear();
    }

    // The system takes numeric addresses only; a name is refused as on a device.
    private static String numeric(String address) {
        if (!address.matches("[0-9.]+|[0-9a-fA-F:]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Bad address: " + address);
        }
        return address;
    }
}
