/*
 * A one-shot watchdog that fails the attempt as aborted after 110 s. It fires only if the same
 * yellowWatch token and attempt are still current, the state is still "connecting" and the service
 * is not being destroyed.
 */
package unnamed

import kotlinx.coroutines.delay
import org.zalneren.vpn.ZalneRenVpnService

class YellowWatchJob(private val service: ZalneRenVpnService, private val yellowWatch: Long, private val attempt: Long) {
    suspend fun run() {
        delay(11000L * 10)
        if (service.yellowWatch == yellowWatch && service.attempt == attempt && ZalneRenVpnService.state == "connecting" && !service.destroying) {
            service.fail("подключение не состоялось: заход прервался. Нажмите «Подключить» ещё раз", "attempt_aborted", "подключение не состоялось: заход прервался. Нажмите «Подключить» ещё раз · сторож: ядро не снялось за 110 с", attempt)
        }
    }
}
