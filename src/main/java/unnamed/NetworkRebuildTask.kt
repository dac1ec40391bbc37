/*
 * A Runnable posted to apply a network rebuild for one attempt, built in one of two shapes. Given
 * a Future, it passes everything to rebuildForNetwork2. Given an optional refusal pair, it acts
 * itself, but only if the attempt is still current, the service is not destroying and the tunnel
 * is wanted. In that case it reports the refusal, or it rebinds to the current carrier network and
 * restarts the tunnel.
 */
package unnamed

import android.net.Network
import java.util.concurrent.Future
import org.zalneren.vpn.ZalneRenVpnService

class NetworkRebuildTask : Runnable {
    private val kind: Int
    private val payload: Any?
    private val service: ZalneRenVpnService
    private val attempt: Long
    private val text: String?
    private val fallbackText: String?

    constructor(payload: Future<*>, service: ZalneRenVpnService, attempt: Long, text: String?, fallbackText: String?) {
        this.kind = 0
        this.payload = payload
        this.service = service
        this.attempt = attempt
        this.text = text
        this.fallbackText = fallbackText
    }

    constructor(service: ZalneRenVpnService, attempt: Long, payload: ObjectPair?, text: String?, fallbackText: String?) {
        this.kind = 1
        this.service = service
        this.attempt = attempt
        this.payload = payload
        this.text = text
        this.fallbackText = fallbackText
    }

    override fun run() {
        val attempt: Long
        when (kind) {
            0 -> {
                attempt = this.attempt
                ZalneRenVpnService.rebuildForNetwork2(payload as Future<*>, service, attempt, text, fallbackText)
            }

            else -> {
                attempt = this.attempt
                val result = payload as ObjectPair?
                if (service.attempt == attempt && !service.destroying) {
                    if (TunnelHelper.isWanted(service)) {
                        if (result != null) {
                            service.refuse(result, attempt)
                        } else {
                            val newNetwork = NetworkUtils.currentCarrier(service)
                            if (newNetwork != null) {
                                service.setUnderlyingNetworks(arrayOf(newNetwork))
                            }
                            // A fresh config wins, then ladderConfig, then fallbackText. For
                            // example, null text with a null ladderConfig uses fallbackText.
                            // freshConfig is true only when text was supplied.
                            val spareConfig = if (text == null) service.ladderConfig ?: fallbackText else text
                            service.startTunnel(spareConfig, true, reason = "сеть вернулась другой", freshConfig = text != null, keepAttempt = true)
                        }
                    }
                }
            }
        }
    }
}
