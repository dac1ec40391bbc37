/*
 * Counts consecutive "pressed" answers from roomAdvice, and a null answer leaves the count
 * unchanged. After every wait the loop checks that the attempt id and the connected state still
 * hold, so it ends once a newer attempt starts or the tunnel drops. A successful moveRoom ends the
 * loop, while a failed one lets polling continue.
 */
package unnamed

import android.util.Log
import kotlinx.coroutines.delay
import org.zalneren.vpn.ZalneRenVpnService

/** Пока туннель поднят в этой попытке, раз в ROOM_CHECK_EVERY_MS спрашивает совет о комнате.
 * После ROOM_PRESSES_TO_MOVE «забитых» ответов подряд переходит в предложенную комнату. */
class RoomMoveLoop(
    val service: ZalneRenVpnService,
    val attemptId: Long,
    val tag: String,
    val directTag: String?,
    val tunnelTag: String?
) {
    suspend fun run() {
        var consecutivePressed = 0
        if (service.attempt != attemptId || ZalneRenVpnService.state != "connected") return
        delay(service.ROOM_CHECK_EVERY_MS)
        while (service.attempt == attemptId && ZalneRenVpnService.state == "connected") {
            // The second part of the advice is ignored here and read only in the recheck before
            // moving.
            service.roomAdvice(tag)?.let { (itching, _) ->
                consecutivePressed = if (itching) consecutivePressed + 1 else 0
                // Переходим не чаще ROOM_MOVE_COOLDOWN_MS; перед переходом — случайная пауза
                // и повторный вопрос, не рассосалось ли.
                if (consecutivePressed >= service.ROOM_PRESSES_TO_MOVE) {
                    val onTheRoad = System.currentTimeMillis() - service.lastRoomMoveAt
                    if (onTheRoad < service.ROOM_MOVE_COOLDOWN_MS) {
                        Log.i("ZalneRenVpn", "комната забита, но переходили ${onTheRoad / 60_000} мин назад — сижу")
                        // The reset means a whole new streak of pressed answers is needed before
                        // the next try.
                        consecutivePressed = 0
                    } else {
                        delay((Math.random() * service.ROOM_MOVE_JITTER_MS).toLong())
                        consecutivePressed = 0
                        if (service.attempt != attemptId || ZalneRenVpnService.state != "connected") return
                        // The move happens only if the second answer is still pressed and names a
                        // target; otherwise polling resumes with a zero count.
                        service.roomAdvice(tag)?.takeIf { it.first }?.second?.let { target ->
                            if (service.moveRoom(attemptId, directTag, tunnelTag, target)) return
                        }
                    }
                }
            }
            if (service.attempt != attemptId || ZalneRenVpnService.state != "connected") break
            delay(service.ROOM_CHECK_EVERY_MS)
        }
    }
}
