package unnamed;

import android.net.NetworkRequest;

/** Calls that exist only from API 31 (Android 12); callers check the level first. */
public final class Api31Compat {
    private Api31Compat() {
    }

    /** A request that also matches networks of other apps' uids, as a foreign VPN is. */
    public static NetworkRequest.Builder configureRequest(NetworkRequest.Builder builder) {
        return builder.setIncludeOtherUidNetworks(true);
    }
}
