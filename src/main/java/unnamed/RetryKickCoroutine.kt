/*
 * Suspending helpers that wait on the VPN service. The cooldown watcher wakes at least once a
 * minute until the VpnSessionGuard cooldown ends. It closes an installer window that has been open
 * three hours or more, then always calls returnInsideAfterGuard and stops. The other two suspend
 * for one element from the retryKick channel or from a given channel.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import org.zalneren.vpn.ZalneRenVpnService

/** Ждёт конца паузы; если установщик открыт дольше 3 ч — закрывает его, затем возвращает сервис внутрь. */
suspend fun watchUpdaterTooLong(service: org.zalneren.vpn.ZalneRenVpnService) {
    while (true) {
        if (!VpnSessionGuard.isCooldownActive()) {
            val openedAt = VpnSessionGuard.openedAt
            // An openedAt of 0 means no window is recorded. Elapsed realtime is used, so
            // wall-clock changes do not shift the 10,800,000 ms (3 h) limit.
            if (openedAt != 0L && SystemClock.elapsedRealtime() - openedAt >= 10_800_000L) {
                // Cleared first, so later passes do not act on the same window again.
                VpnSessionGuard.openedAt = 0L
                // Any failure here, including a failed cast, is swallowed so that closing the
                // window still goes ahead.
                runCatching { VpnSessionGuard.updaterChannel?.let { (it.channel as WindowMarkWriter).write(null) } }

                val handle = VpnSessionGuard.channelHandle
                Log.w("ZalneRenUpdate", "установщик открыт дольше 3 ч — " + if (handle != null) "закрываю его" else "окна нет, закрыть нечем")
                // handle.get() is posted to the main looper, so it runs on the UI thread, not in
                // this coroutine.
                if (handle != null) Handler(Looper.getMainLooper()).post { handle.get() }
            }
            service.returnInsideAfterGuard()
            return
        }
        // Спим до конца паузы, но не дольше минуты.
        delay(minOf(VpnSessionGuard.captureDeadline() + 1_000L, 60_000L))
    }
}

// Ждёт сигнала повторной попытки.
suspend fun retryKickOnce(service: ZalneRenVpnService) { service.retryKick.receive() }

/**
 * A closed channel makes receive throw instead of returning.
 */
suspend fun awaitSignal(signal: Channel<Unit>) { signal.receive() }
