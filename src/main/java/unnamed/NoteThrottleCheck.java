package unnamed;

import org.zalneren.vpn.ZalneRenVpnService;

public final class NoteThrottleCheck implements ResultTransformer {

    public final long attempt;

    public final ZalneRenVpnService service;

    public NoteThrottleCheck(ZalneRenVpnService service, long attempt) {
        this.attempt = attempt;
        this.service = service;
    }

    @Override
    public final Object transform(Object obj) {
        // Passes the captured attempt and service along with the pair and returns that result
        // unchanged.
        return ZalneRenVpnService.isNoteThrottled(this.attempt, this.service, (ObjectPair) obj);
    }
}
