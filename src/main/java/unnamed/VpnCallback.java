package unnamed;

import org.zalneren.vpn.ZalneRenVpnService;

public final class VpnCallback implements ResultTransformer {

    public final long requestId;

    public final ZalneRenVpnService service;

    public VpnCallback(ZalneRenVpnService zalneRenVpnService, long j) {
        this.requestId = j;
        this.service = zalneRenVpnService;
    }

    @Override
    public final Object transform(Object obj) {
        // Passes the captured request id and service along with the pair and returns that result
        // unchanged.
        return ZalneRenVpnService.isNoteThrottled(this.requestId, this.service, (ObjectPair) obj);
    }
}
