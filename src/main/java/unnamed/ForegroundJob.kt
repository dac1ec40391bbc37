/*
 * Watchdog for one attempt stuck in the "connecting" state. It wakes every 110 s, or sooner when
 * the window has moved, and stops as soon as the service's yellowWatch token changes or the state
 * leaves "connecting". Once 110 s pass without progress and no ladder job is alive, or 330 s pass
 * regardless, it does one of three things: it fails the attempt, it grants one extra 110 s grace
 * if the process was frozen at least 30 s, or it publishes the connection when the tunnel looks
 * usable.
 */
package unnamed

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.delay
import org.zalneren.vpn.ZalneRenVpnService

class ForegroundJob(private val service: ZalneRenVpnService, private val watch: Long) {
    suspend fun run() {
        var nextDelayMs = 110000L
        // Longest time the process stood still beyond a scheduled wake-up
        var maxDrift = 0L
        var robberyWarnedAtMs = 0L
        var tickAt = SystemClock.uptimeMillis()
        delay(nextDelayMs)
        while (true) {
            // This is how late the last sleep ended. For example, a 110 s delay that returns 150 s
            // after tickAt adds 40 s.
            maxDrift = maxOf(maxDrift, SystemClock.uptimeMillis() - tickAt - nextDelayMs)
            val latestWatch = service.yellowWatch
            if (latestWatch != watch || ZalneRenVpnService.state != "connecting") {
                return
            }
            val now = SystemClock.uptimeMillis()
            // Counts from the later of entering yellow or the grace warning, so issuing a warning
            // restarts the 110 s window.
            val sinceEntering = now - maxOf(service.yellowSince, robberyWarnedAtMs)
            if (sinceEntering < 110000L) {
                // Sleeps only the remainder; for example, 80 s in leaves 30 s. The drift resets
                // because the window has moved.
                nextDelayMs = 110000L - sinceEntering
                maxDrift = 0L
            } else {
                // A live ladder gets up to 330 s before the watchdog steps in
                if (service.ladderJob?.isActive != true || sinceEntering >= 330000L) {
                    // Fails when there is no descriptor, the service is holding, or the handshake
                    // is stale. Otherwise the tunnel counts as working.
                    if (service.descriptor == null || service.holding || !service.handshakeFresh()) {
                        // Only a single grace period, and only after the process was frozen
                        if (maxDrift < 30000L || robberyWarnedAtMs != 0L) {
                            Log.e("ZalneRenVpn", "заход остался без хозяина и туннель не поднялся — объявляю отказ")
                            service.fail("подключение не состоялось: заход прервался. Нажмите «Подключить» ещё раз", "attempt_aborted", "подключение не состоялось: заход прервался. Нажмите «Подключить» ещё раз · сторож: без движения ${sinceEntering / 1000L} с")
                            return
                        }
                        robberyWarnedAtMs = SystemClock.uptimeMillis()
                        val idleSec = maxDrift / 1000L
                        Log.w("ZalneRenVpn", "сторож «жёлтого»: процесс стоял $idleSec с — заход не обрываю, даю лестнице ещё 110 с (пока она жива — до 330 с)")
                        service.tell("bypass_step", "сторож: процесс стоял $idleSec с (без движения ${sinceEntering / 1000L} с) — отказа нет, лестнице ещё 110 с (пока она жива — до 330 с)")
                        nextDelayMs = 110000L
                    } else {
                        Log.w("ZalneRenVpn", "заход остался без хозяина, но туннель работает — объявляю защиту")
                        service.publishConnected()
                        return
                    }
                } else {
                    nextDelayMs = 110000L
                }
            }
            tickAt = SystemClock.uptimeMillis()
            delay(nextDelayMs)
        }
    }
}
