/*
 * Runs one controller action picked by an integer kind: an upgrade attempt, bonding a second room,
 * waiting for the channel, the monitor loop, or a delayed probe.
 */
package unnamed

import kotlinx.coroutines.delay

class BoostJob(private val controller: RoomBoostController, private val kind: Int) {
    suspend fun run() {
        when (kind) {
            0 -> {
                controller.tryUpgrade()
            }
            1 -> {
                controller.bondSecondRoom()
            }
            2 -> {
                controller.channel.awaitReady()
            }
            3 -> {
                controller.monitorLoop()
            }
            else -> {
                // Any kind outside 0–3 waits three seconds before probing.
                delay(3000L)
                controller.probeRoom()
            }
        }
    }
}
