/*
 * A Runnable that carries out one kind of tunnel restart for a fixed attempt. Kind 0 hands
 * everything to moveRoom2. Kind 1 fetches a fresh account config and posts a NetworkRebuildTask to
 * the main looper carrying either that config or the last refusal. Kinds 2 and up restart the
 * tunnel, keeping the attempt, only while the service is still on this attempt and not being
 * destroyed. Kinds 3 and up also require TunnelHelper.isWanted.
 */
package unnamed

import android.os.Handler
import android.util.Log
import org.json.JSONObject
import org.zalneren.vpn.ZalneRenVpnService

class MoveRoomTask(private val service: ZalneRenVpnService, private val attempt: Long, private val text: String?, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                ZalneRenVpnService.moveRoom2(text, service, attempt)
            }

            1 -> {
                val owner = service
                val result = text
                var aux: ObjectPair? = null
                val fresh = try {
                    // Any exception, a null reply, or a reply without "ok": true leaves fresh
                    // null. Otherwise only the "result" object is kept, re-serialized to a string.
                    val roomJson = TunnelHelper.prepareAccount(owner, "", false)
                    if (roomJson != null) {
                        val api = JSONObject(roomJson)
                        val apiInner = if (api.optBoolean("ok", false)) api else null
                        apiInner?.optJSONObject("result")?.toString()
                    } else {
                        null
                    }
                } catch (exc: Throwable) {
                    null
                }
                // Without a fresh config the last refusal is handed on
                val aux2 = if (fresh == null) {
                    ZalneRenVpnService.lastRefusal
                } else {
                    aux
                }
                // The rebuild runs on the service's main looper. There it checks again that this
                // attempt is still current before acting.
                val launcher = Handler(owner.mainLooper)
                launcher.post(NetworkRebuildTask(owner, attempt, aux2, fresh, result))
            }

            2 -> {
                val owner = service
                // A newer attempt or a destroying service means this rebuild no longer applies, so
                // it only logs.
                if (owner.attempt == attempt && !owner.destroying) {
                    owner.startTunnel(text, true, false, keepAttempt = true)
                } else {
                    Log.i("ZalneRenVpn", "пересборка ступени: заход уже не наш — не поднимаю")
                }
            }

            3 -> {
                val owner = service
                if (owner.attempt == attempt && !owner.destroying) {
                    if (TunnelHelper.isWanted(owner)) {
                        owner.startTunnel(text, true, reason = "прямой порт ожил посреди звонков", freshConfig = false, keepAttempt = true)
                    }
                }
            }

            else -> {
                val owner = service
                if (owner.attempt == attempt && !owner.destroying) {
                    if (TunnelHelper.isWanted(owner)) {
                        owner.startTunnel(text, true, reason = "сеть получила отметку посреди звонков", freshConfig = false, keepAttempt = true)
                    }
                }
            }
        }
    }
}
