package unnamed

import android.os.Handler
import android.util.Log
import org.zalneren.vpn.ZalneRenVpnService

/** After the ladder settled on a lower step: the first upper way that a direct TCP probe can
 * check is tried; if its port is open, the ladder is rebuilt from the top (MoveRoomTask kind 2). */
class ValidateRouteJob(private val service: ZalneRenVpnService, private val attemptId: Long) {
    fun run() {
        val config = service.ladderConfig ?: return
        val ways = service.waysFrom(config)
        val at = ways.indexOf(service.connectedWay)
        if (at <= 0) return
        val upper = ways.subList(0, at).firstOrNull {
            service.obfuscationOf(it) in service.TCP_PROBE_MODES && !ZalneRenVpnService.wayParam(it, "endpoint").isNullOrEmpty()
        } ?: return
        val endpoint = ZalneRenVpnService.wayParam(upper, "endpoint").orEmpty()
        val verdict = service.probeServer(endpoint)
        Log.i("ZalneRenVpn", "ход вверх после лестницы: ${service.wayName(upper)} ($endpoint): $verdict")
        if (verdict == "открыт" && service.attempt == attemptId) {
            Handler(service.mainLooper).post(MoveRoomTask(service, attemptId, config, 2))
        }
    }
}
