package unnamed

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.delay
import org.zalneren.vpn.ZalneRenVpnService
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun ZalneRenVpnService.roomRaceProbe(attemptId: Long, portOpened: AtomicBoolean, waysSource: String) {
    val t0 = SystemClock.elapsedRealtime()
    val pokes = if (EARLY_LADDER_RECHECK) EARLY_RECHECK_MS + ROOM_RACE_RECHECK_MS
        else listOf(ROOM_RACE_RECHECK_MS)
    for (poke in pokes) {
        // Waits are measured from t0, so slow earlier probes shorten later waits; an overdue poke
        // runs at once.
        val wait = t0 + poke - SystemClock.elapsedRealtime()
        delay(if (wait < 0) 0L else wait)
        if (attempt != attemptId) return
        if (portOpened.get()) return

        // Only the last poke may end the probe on a whitelist-like network; earlier pokes just
        // skip.
        val last = poke >= ROOM_RACE_RECHECK_MS
        if (!last) {
            // ранние сверки — только на проверенной сети или на wifi/ethernet
            val activeL3 = NetworkUtils.transportName(this@roomRaceProbe)
            if (validatedCarrier() == null && activeL3 != "wifi" && activeL3 != "ethernet") continue
        }

        if (whitelistSuspected() || directDiesHere()) {
            if (last) {
                Log.i("ZalneRenVpn", "гонка комнат без входа ${poke / 1000} с: сеть похожа на белый список — прямой порт не перемеряю")
                return
            }
            continue
        }

        // Probe the first way whose mode is in TCP_PROBE_MODES; with none there is nothing to
        // check.
        val endpoint = waysFrom(waysSource).firstOrNull { obfuscationOf(it) in TCP_PROBE_MODES }?.let { ZalneRenVpnService.wayParam(it, "endpoint") }.orEmpty()
        if (endpoint.isEmpty()) return
        val verdict = probeServer(endpoint)
        Log.i("ZalneRenVpn", "гонка комнат без входа ${poke / 1000} с, порядок решила тишина — прямой порт $endpoint: $verdict")
        // The probe may outlast the attempt, so the flag is set only if it is still current.
        if (verdict == "открыт" && attempt == attemptId) { portOpened.set(true); return }
    }
}
