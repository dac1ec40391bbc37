package unnamed

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import org.zalneren.vpn.ZalneRenVpnService

/** Вотчер сети: считает появления, пропажи и первые валидации сетей и сообщает сервису о возможной смене носителя. */
class NetworkWatcher(val service: ZalneRenVpnService) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        Log.i("ZalneRenVpn", "сеть появилась: $network")
        // The counter is only changed under the tally lock, so updates from these callbacks and
        // readers elsewhere don't interleave.
        synchronized(service.tally) { service.tally.netAppeared++ }
        service.carrierMaybeChanged(null)
    }
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            // Мобильная сеть подтвердила выход в интернет — прежние уроки о недоступности забываем.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                service.forgetUnvalidated()
                service.forgetDirectDies()
            }
            // Каждую сеть считаем валидированной только один раз, пока её не потеряли.
            val fresh = synchronized(service.validatedSeen) { service.validatedSeen.add(network) }
            if (fresh) synchronized(service.tally) { service.tally.netValidated++ }
            // The network is passed only on its first validation; later updates for an already
            // validated network report no new network.
            service.carrierMaybeChanged(null, if (fresh) network else null)
            return
        }
        // Сеть потеряла VALIDATED — убираем её из проверенных.
        synchronized(service.validatedSeen) { service.validatedSeen.remove(network) }
    }
    override fun onLost(network: Network) {
        Log.i("ZalneRenVpn", "сеть пропала: $network")
        synchronized(service.tally) { service.tally.netLost++ }
        synchronized(service.validatedSeen) { service.validatedSeen.remove(network) }
        // Unlike onAvailable, the lost network itself is passed.
        service.carrierMaybeChanged(network)
    }
}
