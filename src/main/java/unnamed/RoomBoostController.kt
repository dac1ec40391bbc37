package unnamed

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject
import org.zalneren.vpn.ZalneRenNative
import org.zalneren.vpn.ZalneRenVpnService

/**
 * The call boost: while the tunnel runs through a call room, an extra room is joined and bonded
 * into the tunnel beside the main call ("склейка"); the core's bond takes the rooms' SOCKS proxies
 * as routes. Extra rooms whose peer falls silent are dropped, the main call is brought back into
 * the bond with a growing back-off, and what a probe of the main call found is kept per network.
 * The joined rooms change only under callLock.
 */
class RoomBoostController(private val service: ZalneRenVpnService) {
    /** Wakes the monitor at once (the screen came on). */
    @JvmField
    val kick: Channel<Unit>? = Channel(Channel.CONFLATED)

    @JvmField
    val callLock = CallLock()

    /** Room keys ("provider:room") of the extra rooms in the bond. */
    @JvmField
    val joinedRooms = LinkedHashSet<String>()

    /** Completes once the first extra room is in the bond. */
    @JvmField
    val channel = CompletableDeferred<Unit>()

    @JvmField
    val backoff = RetryBackoff()

    /** Set while an upgrade of the main call runs; UpgradeRouteCont clears it. */
    @JvmField
    val upgradeInProgress = AtomicBoolean(false)

    @Volatile
    private var lastUpgradeAt = 0L

    @Volatile
    private var roomsAsked = 0

    /** The boost works only while the service lives and a main call carries the tunnel. */
    fun isEnabled(): Boolean = !service.destroying && CallRoomManager.currentSession != null

    /** Brings the main call back into the bond, unless the back-off says not yet. */
    suspend fun tryUpgrade() {
        callLock.lock()
        try {
            withContext(Dispatchers.IO) { tryUpgrade(this@RoomBoostController, UpgradeContinuation(this@RoomBoostController, null)) }
        } finally {
            callLock.unlock(null)
        }
    }

    /** Asks the core for its rooms, attempt after attempt, until one is neither the main call nor in
     * the bond, and bonds it, unless an extra room is in already. A room offered again means the core
     * has no more. */
    suspend fun bondSecondRoom() {
        if (!isEnabled() || joinedRooms.isNotEmpty()) return
        val offered = HashSet<String>()
        while (true) {
            val reply = withContext(Dispatchers.IO) {
                try {
                    ZalneRenNative.INSTANCE.accountRequest("video_room", JSONObject().put("attempt", roomsAsked++).toString())
                } catch (e: Throwable) {
                    Log.w(TAG, "комната для склейки не получена", e)
                    null
                }
            } ?: return
            val room = try { JSONObject(reply) } catch (e: Throwable) { return }
            if (room.optString("response") != "video_room") return
            val key = CallRoomManager.roomKey(room)
            if (!offered.add(key)) return
            if (key != CallRoomManager.currentRoomId && key !in joinedRooms) return joinSecondRoom(listOf(reply))
        }
    }

    /**
     * Every 30 s, or at once on a kick: probes the main call, drops extra rooms whose peer went
     * silent and brings the main call back into the bond. Ends when the boost is off.
     */
    suspend fun monitorLoop() {
        while (isEnabled()) {
            withTimeoutOrNull(MONITOR_EVERY_MS) { kick?.receive() }
            if (!isEnabled()) break
            probeRoom()
            callLock.lock()
            try {
                for (room in joinedRooms.toList()) {
                    val silence = CallRoomManager.pendingPeerSilenceMillis(room)
                    if (silence > PEER_SILENT_MS) dropRoom(roomId = room, note = "пир молчит ${silence / 1000} с")
                }
            } finally {
                callLock.unlock(null)
            }
            tryUpgrade()
        }
    }

    /** Probes the main call off the caller's thread (VpnCoroutine mode 0). */
    suspend fun probeRoom() {
        withContext(Dispatchers.IO) { VpnCoroutine(this@RoomBoostController, null, 0).invokeSuspend(UnitValue.INSTANCE) }
    }

    /** Joins the first of the rooms (room JSON) that is neither the main call nor in the bond. */
    suspend fun joinSecondRoom(rooms: List<String>) {
        for (raw in rooms) {
            if (!isEnabled()) return
            val room = JSONObject(raw)
            val key = CallRoomManager.roomKey(room)
            if (key == CallRoomManager.currentRoomId || key in joinedRooms) continue
            val route = withContext(Dispatchers.IO) { join(room, key) } ?: continue
            val reply = withContext(Dispatchers.IO) {
                callBond(JSONObject().put("op", "add").put("routes", JSONArray().put(buildRouteJson(key, route))))
            }
            if (reply != null && reply.optBoolean("ok")) {
                callLock.lock()
                try {
                    joinedRooms.add(key)
                } finally {
                    callLock.unlock(null)
                }
                channel.complete(Unit)
                Log.i(TAG, "дополнительная комната $key в склейке")
                return
            }
            Log.w(TAG, "склейка не приняла комнату $key: " + (reply?.optString("error") ?: "ядро не ответило"))
            CallRoomManager.stopPending(key)
        }
    }

    /** Takes an extra room out of the bond and leaves it. Call under callLock. */
    suspend fun dropRoom(roomId: String, note: String) {
        if (!joinedRooms.remove(roomId)) return
        withContext(Dispatchers.IO) {
            callBond(JSONObject().put("op", "drop").put("routes", JSONArray().put(JSONObject().put("name", roomId))))
            CallRoomManager.stopPending(roomId)
        }
        Log.i(TAG, "дополнительная комната $roomId снята: $note")
    }

    /** Enters a room as a pending session (not the main call); its route, or null. */
    private fun join(room: JSONObject, key: String): Route? {
        val runtime = Mobile.new_()
        return try {
            val epoch = synchronized(DnsResolver.lock) { DnsResolver.lastProbeMillis }
            val route = CallRoomManager.openSession(runtime, service, room, null, epoch, null, null,
                VpnServiceAction(service, 1))
            if (route != null) {
                synchronized(CallRoomManager.pendingLock) { CallRoomManager.pendingSessions[key] = PendingCall(runtime, route) }
            }
            route
        } catch (e: Throwable) {
            Log.w(TAG, "в дополнительную комнату не вошли: " + CallRoomManager.describeError(e))
            CallRoomManager.stopRuntime(runtime)
            null
        }
    }

    companion object {
        private const val TAG = "ZalneRenBoost"
        private const val MONITOR_EVERY_MS = 30_000L
        private const val PEER_SILENT_MS = 10_000L

        /** Network key -> ObjectPair(when, whether the main call carried traffic there). */
        @JvmField
        val probeCache = ConcurrentHashMap<String, ObjectPair>()

        /** A bond route: its name and the room's proxy as a socks5h address. */
        @JvmStatic
        fun buildRouteJson(name: String, route: Route): JSONObject = JSONObject()
            .put("name", name)
            .put("socks", "socks5h://" + route.user + ":" + route.password + "@" + route.address)

        /** Hands a request to the core's bond; its JSON reply, or null when there was none. */
        @JvmStatic
        fun callBond(body: JSONObject): JSONObject? = try {
            ZalneRenNative.INSTANCE.accountRequest("bond", body.toString())?.let { JSONObject(it) }
        } catch (e: Throwable) {
            Log.w(TAG, "склейка не ответила", e)
            null
        }

        /**
         * One upgrade of the main call, run by [tryUpgrade] on the frame that holds callLock: at
         * most one at a time, and not before the back-off since the last one has passed.
         */
        @JvmStatic
        fun tryUpgrade(controller: RoomBoostController, frame: UpgradeContinuation): Any? {
            frame.lock = controller.callLock
            val route = CallRoomManager.currentSession
            val now = SystemClock.elapsedRealtime()
            if (route == null || !controller.isEnabled()
                || now - controller.lastUpgradeAt < controller.backoff.backoffDelay()
                || !controller.upgradeInProgress.compareAndSet(false, true)) {
                return UnitValue.INSTANCE
            }
            controller.lastUpgradeAt = now
            UpgradeRouteCont(controller, route, CallRoomManager.currentRoomId, null).invokeSuspend(UnitValue.INSTANCE)
            return UnitValue.INSTANCE
        }

        /** Whether the main call carries traffic (its peer spoke within 10 s), kept per network. */
        @JvmStatic
        fun probeRoom(controller: RoomBoostController) {
            val silence = CallRoomManager.currentPeerSilenceMillis()
            // -1: no call, or the core did not answer; nothing is learnt then.
            if (silence < 0) return
            val network = VpnSessionGuard.readNetworkSnapshot(controller.service).network
            if (network.isEmpty()) return
            probeCache[network] = ObjectPair(System.currentTimeMillis(), silence <= PEER_SILENT_MS)
        }
    }
}

/** Waits until the first extra room is in the bond. */
suspend fun CompletableDeferred<Unit>.awaitReady() = await()
