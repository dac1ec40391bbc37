package unnamed;

import android.net.VpnService;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.zalneren.vpn.ZalneRenVpnService;

/**
 * One join of a room race, run on its own thread. Exactly one JoinResult is queued per join,
 * whatever happens; a failed join leaves its runtime stopped.
 */
public final class JoinTask implements Runnable {
    public final mobile.Runtime runtime;
    public final VpnService service;
    public final JSONObject room;
    public final NetworkWarning options;
    public final long dnsEpoch;
    public final int index;
    public final long startedAt;
    public final LinkedBlockingQueue<JoinResult> results;

    public JoinTask(mobile.Runtime runtime, VpnService service, JSONObject room, NetworkWarning options,
                    long dnsEpoch, int index, long startedAt, LinkedBlockingQueue<JoinResult> results) {
        this.runtime = runtime;
        this.service = service;
        this.room = room;
        this.options = options;
        this.dnsEpoch = dnsEpoch;
        this.index = index;
        this.startedAt = startedAt;
        this.results = results;
    }

    @Override
    public final void run() {
        JoinResult result;
        try {
            // The runtime's sockets are protected through the service, so the call itself does
            // not loop back into the tunnel.
            final Route route = CallRoomManager.openSession(runtime, service, room, options, dnsEpoch, null, null,
                new VpnServiceAction((ZalneRenVpnService) service, 1));
            result = route != null
                ? new JoinResult(index, route, "", "", System.currentTimeMillis() - startedAt)
                : new JoinResult(index, null, "", "SOCKS5 не начал принимать", System.currentTimeMillis() - startedAt);
        } catch (Throwable cause) {
            final String message = cause.getMessage() != null ? cause.getMessage() : "";
            Log.w("ZalneRenVideo", "в комнату " + (index + 1) + " гонки не вошли: " + message);
            CallRoomManager.stopRuntime(runtime);
            result = new JoinResult(index, null, message, CallRoomManager.describeError(cause),
                System.currentTimeMillis() - startedAt);
        }
        results.add(result);
    }
}
