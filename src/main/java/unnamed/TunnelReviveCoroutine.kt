/*
 * Checks a connected tunnel in rising steps and stops at the first step that succeeds. First a
 * gateway probe, then a second probe (at once, or after QUICK_RETRY_MS). After that a reconnect
 * through probeOrRevive, then a pause when a call is on 2G, and last a full heal. attemptId ties
 * the run to one connection attempt; if the attempt or the state changes between steps, the run
 * stops. Outcomes go to tally, and in silent mode to sleepWatchLooked. The finally block clears
 * checking and releases the wake hold on every exit.
 */
package unnamed

import android.util.Log
import kotlinx.coroutines.delay
import org.json.JSONObject
import org.zalneren.vpn.ZalneRenNative
import org.zalneren.vpn.ZalneRenVpnService

// Проверяет, жив ли туннель: проба шлюза, при молчании — повторная проба, затем попытка оживить
// соединение и, если не вышло, полный перезапуск.
suspend fun tunnelRevive(service: ZalneRenVpnService, attemptId: Long, reason: String, silent: Boolean) {
    val alive = HealthState.ALIVE
    val wake = service.holdAwake("пробуждение", service.PROBE_WAKE_MS)
    try {

    // Leaves before any probe if a newer attempt has started or the tunnel is not connected;
    // finally still runs.
    if (service.attempt != attemptId || ZalneRenVpnService.state != "connected") return
    if (service.probeGateway(service.wakeWait(service.connectedWay))) {
        Log.i("ZalneRenVpn", "$reason: туннель жив")
        if (silent) service.sleepWatchLooked(true, "проба ответила")
        service.tally.record(alive)
        return
    }
    // Быстрая повторная проба решила, что ждать нечего, — сразу к оживлению соединения.
    if (service.quickSecondProbe(service.connectedWay)) {
        Log.w("ZalneRenVpn", "$reason: шлюз молчит — сразу открываю соединение с сервером заново")
    } else {
        Log.w("ZalneRenVpn", "$reason: шлюз молчит — переспрошу через ${service.QUICK_RETRY_MS / 1000} с")
        // The tunnel can drop or be replaced during this wait, so the check below also looks at
        // destroying.
        delay(service.QUICK_RETRY_MS)
        if (service.attempt != attemptId || ZalneRenVpnService.state != "connected" || service.destroying) return
        if (service.probeGateway(service.dataWait(service.connectedWay))) {
            Log.i("ZalneRenVpn", "$reason: туннель ожил")
            if (silent) service.sleepWatchLooked(true, "проба ответила со второго раза")
            service.tally.record(alive)
            return
        }
    }

    // Сколько секунд прошло с последнего хендшейка; -1, если неизвестно.
    var silence = -1
    try {
        val stats = ZalneRenNative.INSTANCE.stats()
        // Null stats parse as an empty object. Missing or bad stats leave silence at -1.
        silence = (JSONObject(stats ?: "{}")).optInt("last_handshake_secs", -1)
    } catch (_: Throwable) {}

    if (service.attempt == attemptId && ZalneRenVpnService.state == "connected" && service.probeOrRevive(attemptId, true)) {
        service.tally.record(HealthState.REVIVED)
        if (silent) service.sleepWatchLooked(false, "туннель ожил новым соединением")
        return
    }

    // True means the fix waits for the call; no heal is run.
    if (service.holdCallOn2G(attemptId, "$reason: звонок молчит")) {
        if (silent) service.sleepWatchLooked(true, "звонок на 2G — жду LTE/3G")
        return
    }

    // Во сне режим лечат ограниченное число раз: через звонок — один, иначе — три.
    val obf = service.obfuscationOf(service.connectedWay)
    // While asleep, a call mode stops after one earlier heal in the dark. Other modes stop once
    // three heals are counted.
    if (silent) {
        val healed = service.sleepHealsInDark(obf)
        val overCall = NetworkModes.callModes.contains(obf)
        val needed = if (overCall) 1 else 3
        if (healed >= needed) {
            Log.i("ZalneRenVpn", "$reason: ${service.modeName(obf)} молчит, но во сне его уже лечили — жду включения экрана")
            service.sleepWatchLooked(true, "лечить во сне больше нельзя")
            return
        }
    }
    // The counter for the mode's kind is raised only when a heal will actually run.
    if (silent) {
        if (NetworkModes.callModes.contains(obf)) service.sleepCallHealsInDark++
        else service.sleepDirectHealsInDark++
    }
    Log.w("ZalneRenVpn", "$reason: туннель мёртв — поднимаю заново")
    service.tally.record(HealthState.HEALED)
    // Seconds since data was last received; -1 if none has arrived. Example: lastRxAt 45,000 ms
    // ago gives 45.
    val lastRxAgo = if (service.lastRxAt > 0) (System.currentTimeMillis() - service.lastRxAt) / 1000 else -1L
    val revive = service.lastRevive
    val core = service.coreFaultsNow()
    // When coreFaultsNow returns null, an empty CoreFaults is summarised instead.
    service.heal(attemptId, silence, false,
        VpnSessionGuard.buildBypassSummary(
            reason,
            lastRxAgo, -1L, revive,
            CoreFaults.summarize(core ?: CoreFaults())
        ))
    } finally {
        service.checking = false
        service.letSleep(wake)
    }
}
