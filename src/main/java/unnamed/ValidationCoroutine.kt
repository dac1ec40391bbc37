/*
 * After confirmedAfterMs, the current network is accepted without its "validated" mark. This
 * happens only if the service is not being destroyed, no validated network exists and some network
 * is present. It then counts the acceptance in tally, sets acceptUnvalidated and reports a
 * possible network change.
 */
package unnamed

import android.util.Log
import kotlinx.coroutines.delay
import org.zalneren.vpn.ZalneRenVpnService

// Если сеть за отведённое время так и не получила отметку «проверена», принимаем её как есть.
suspend fun validateCarrier(service: ZalneRenVpnService, confirmedAfterMs: Long, wired: Boolean) {
    delay(confirmedAfterMs)
    if (service.destroying) return
    if (service.validatedCarrier() != null) return
    if (NetworkUtils.currentCarrier(service) == null) return

    Log.i("ZalneRenVpn",
        "сеть есть, а отметки «проверена» нет " + confirmedAfterMs + " мс — " +
        (if (wired) "провод, принимаю её как есть"
         else "похоже на белый список, принимаю её как есть"))
    // Only non-wired networks are remembered as unvalidated.
    if (!wired) service.rememberUnvalidated()
    synchronized(service.tally) { service.tally.netAcceptedUnverified += 1 }
    service.acceptUnvalidated = true
    // The network is read again here, so if it vanished after the check above, null is passed.
    service.carrierMaybeChanged(null, NetworkUtils.currentCarrier(service))
}
