package unnamed;

import java.lang.ref.Reference;

import org.zalneren.vpn.ZalneRenVpnService;

/**
 * Kind 18: protects a socket of a call room the app starts itself (the sign-in bypass). While our
 * tunnel runs, the live service keeps the socket out of it; with no service there is no tunnel to
 * keep it out of, and the socket counts as protected.
 */
public final class ServiceSocketProtector implements ResultTransformer {
    public final int kind;

    public ServiceSocketProtector(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object transform(Object fd) {
        final Reference live = ZalneRenVpnService.live;
        final ZalneRenVpnService service = live != null ? (ZalneRenVpnService) live.get() : null;
        if (service == null) return Boolean.TRUE;
        return service.protect((int) ((Long) fd).longValue());
    }
}
