/*
 * Main-looper task that restarts the tunnel after a refusal. It does nothing if the service is
 * being destroyed, the tunnel is not wanted, or the state is already connected or connecting.
 */
package unnamed

import org.zalneren.vpn.ZalneRenVpnService

// Перезапускает туннель после отказа, если он всё ещё нужен и не поднят.
class SelfRestartTask(
    private val service: ZalneRenVpnService,
    private val refusal: ObjectPair?,
    private val overrideName: String?,
    private val fallbackName: String,
    private val retryStep: Int,
) : Runnable {
    override fun run() {
        if (service.destroying) return
        val wanted = TunnelHelper.isWanted(service)
        val connected = ZalneRenVpnService.state == "connected"
        val connecting = ZalneRenVpnService.state == "connecting"
        if (!wanted || connected || connecting) return

        // A stored refusal is replayed instead of starting. A fresh overrideName starts with
        // noRevive set, while fallbackName leaves revive allowed.
        if (refusal != null) service.refuse(refusal) else {
            service.startTunnel(
                overrideName ?: fallbackName, true,
                message = "самоподъём $retryStep",
                noRevive = overrideName != null
            )
        }
    }
}
