/*
 * Runs only for the attempt it was created for and stops at the first check after the attempt id
 * changes or the state leaves "connected".
 */
package unnamed

import android.os.PowerManager
import android.util.Log
import kotlinx.coroutines.delay
import org.zalneren.vpn.ZalneRenVpnService

/** Пока туннель поднят в этой попытке, раз в минуту (впервые — через 30 с)
 * спрашивает переписку поддержки, сообщая, горит ли экран. */
class ScreenStateWatcher(
    val service: ZalneRenVpnService,
    val attemptId: Long,
    val powerManager: PowerManager?
) {
    suspend fun run() {
        delay(30_000L)
        while (true) {
            if (service.attempt != attemptId || ZalneRenVpnService.state != "connected") break
            // Without a power manager, or if isInteractive throws, the screen counts as on.
            val screenOn = runCatching { !(powerManager != null && !powerManager.isInteractive) }.getOrDefault(true)
            // A failed poll is logged and swallowed, so the loop keeps its one-minute rhythm.
            runCatching {
                val context = service.applicationContext
                if (SupportNotifier.shouldPollSupport(context, screenOn)) {
                    SupportNotifier.pollSupport(context)
                }
            }.onFailure { Log.d("ZalneRenVpn", "переписку поддержки не спросили", it) }
            delay(60_000L)
        }
    }
}
