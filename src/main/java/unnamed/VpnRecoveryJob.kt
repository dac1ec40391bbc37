package unnamed

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalneren.vpn.ZalneRenVpnService

internal suspend fun ZalneRenVpnService.rebuildAfterLadder(attemptId: Long) {
    delay(CLIMB_AFTER_LADDER_MS)
    // After the delay the run is stale if a newer attempt started, the state left connected, or a
    // rebuild or teardown is underway.
    if (attempt != attemptId || ZalneRenVpnService.state != "connected" || rebuilding || destroying) return
    // Climb only on a validated network that isn't suspected of whitelisting; otherwise keep the
    // current mode.
    if (validatedCarrier() == null || whitelistSuspected()) {
        Log.i("ZalneRenVpn", "ход вверх после лестницы: новая сеть без отметки «проверена» — оставляю ${modeName(obfuscationOf(connectedWay))}")
        return
    }
    withContext(Dispatchers.Default) { ValidateRouteJob(this@rebuildAfterLadder, attemptId).run() }
}

internal suspend fun ZalneRenVpnService.notifyTunnelUp(attemptId: Long) {
    delay(120_000)
    while (attempt == attemptId && ZalneRenVpnService.state == "connected") {
        try { UpdateNotifier.INSTANCE.runUpdateCheck(applicationContext, "туннель поднят", false) }
        catch (e: Throwable) { Log.w("ZalneRenVpn", "не вышло спросить про выпуск и подписку", e) }
        // раз в три часа
        delay(10_800_000)
    }
}

internal suspend fun ZalneRenVpnService.watchOwnerAlert(attemptId: Long) {
    delay(60_000)
    while (attempt == attemptId && ZalneRenVpnService.state == "connected") {
        // A failed check counts as keep watching, so an error never ends the loop.
        val continueWatching = try { UpdateNotifier.INSTANCE.checkOwnerAlert(applicationContext) } catch (e: Throwable) { Log.w("ZalneRenVpn", "не вышло спросить сводку владельца", e); true }
        if (!continueWatching) return
        delay(OWNER_WATCH_EVERY_MS)
    }
}
