/*
 * Waits for a retry kick or for delayMs to pass, then tries to bring back a wanted tunnel that is
 * neither connected nor connecting. With no network at all, it releases retryWake and hands over
 * to VpnRetryTask. Otherwise it rebuilds the settings and posts a SelfRestartTask to the main
 * looper.
 */
package unnamed

import android.os.Handler
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.zalneren.vpn.ZalneRenVpnService

// Ждёт сигнала повторной попытки (не дольше delayMs) и снова поднимает туннель после отказа.
suspend fun CoroutineScope.selfRevive(
    delayMs: Long,
    service: ZalneRenVpnService,
    reason: String,
    fallbackName: String,
) {
    // A timeout gives null and is not an error, so a kick and a timeout take the same path.
    withTimeoutOrNull(delayMs) { retryKickOnce(service) }
    // The alarm is disarmed on both outcomes, before any early return.
    service.disarmRetryAlarm()
    if (service.destroying) return
    if (TunnelHelper.isWanted(service) &&
        ZalneRenVpnService.state != "connected" && ZalneRenVpnService.state != "connecting") {
        // Сети нет вовсе — ждём её, а не гоняем попытки.
        if (NetworkUtils.currentCarrier(service) == null) {
            Log.i("ZalneRenVpn", "самоподъём: сети нет вовсе — лестницу не гоняю, жду сеть")
            service.letSleep(service.retryWake)
            Handler(service.mainLooper).post(VpnRetryTask(service, reason, 1))
            return
        }
        Log.i("ZalneRenVpn", "самоподъём после отказа: попытка ${service.retryStep}")
        // Пробуем заново собрать настройки; при неудаче идём с прошлыми.
        val freshConfig: String? = try {
            val raw = TunnelHelper.prepareAccount(service, "", false)
            // Only a reply with ok true counts, and its result object becomes the new config. A
            // null reply or ok false gives null, and a parse error is caught below.
            if (raw != null && JSONObject(raw).optBoolean("ok", false))
                JSONObject(raw).optJSONObject("result")?.toString() else null
        } catch (e: Throwable) {
            Log.w("ZalneRenVpn", "пересобрать настройки не вышло — иду с прошлыми", e); null
        }
        // The stored refusal is used only when no fresh config exists. If both are null, the task
        // starts with fallbackName.
        val refusal = if (freshConfig == null) ZalneRenVpnService.lastRefusal else null
        if (freshConfig == null && refusal == null) Log.w("ZalneRenVpn", "настройки не пересобрались — беру прошлые")

        // Nothing is posted if this coroutine's job was cancelled while the settings were being
        // rebuilt.
        val pendingJob = coroutineContext[Job]
        if (pendingJob == null || pendingJob.isActive)
            Handler(service.mainLooper).post(SelfRestartTask(service, refusal, freshConfig, fallbackName, service.retryStep))
    }
}
