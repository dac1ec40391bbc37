package org.zalneren.vpn

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.zalneren.zalneren_app.MainActivity
import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AppEventReceiver
import unnamed.AppListRefresher
import unnamed.BoostJob
import unnamed.CallRoomManager
import unnamed.CarrierChangeTask
import unnamed.ConnectionGate
import unnamed.CoreFaults
import unnamed.DeviceSetupState
import unnamed.ForegroundJob
import unnamed.GateHost
import unnamed.HealthState
import unnamed.LinkFacts
import unnamed.MoveRoomTask
import unnamed.NetworkRebuildTask
import unnamed.NetworkModes
import unnamed.NetworkUtils
import unnamed.NetworkWatcher
import unnamed.NoteThrottleCheck
import unnamed.ObjectPair
import unnamed.RegexHolder
import unnamed.ReleaseReason
import unnamed.RoomBoostController
import unnamed.RoomEntryStep
import unnamed.RoomMoveLoop
import unnamed.ScreenStateWatcher
import unnamed.ServiceCallTask
import unnamed.SelfUpdateUtils
import unnamed.SharedUtils
import unnamed.SplitConfig
import unnamed.TransportCatalog
import unnamed.TunnelHelper
import unnamed.UnitValue
import unnamed.UpdateNotifier
import unnamed.VpnCoroutine
import unnamed.VpnRetryTask
import unnamed.VpnServiceAction
import unnamed.VpnServiceTask
import unnamed.VpnSessionGuard
import unnamed.WayLabelFormatter
import unnamed.YellowWatchJob
import unnamed.notifyTunnelUp
import unnamed.rebuildAfterLadder
import unnamed.roomRaceProbe
import unnamed.selfRevive
import unnamed.syncNames
import unnamed.tunnelRevive
import unnamed.validateCarrier
import unnamed.watchOwnerAlert
import unnamed.watchUpdaterTooLong

/**
 * The VPN service: holds the TUN descriptor, climbs the ladder of ways of a config until the core
 * answers on one, and keeps the tunnel alive while it is wanted.
 *
 * A config is the `result` object of the core's accountPrepare. Its addresses, DNS and app lists
 * build the descriptor (TunnelHelper.buildTunnelConfig names them). Its "ways" array holds the
 * steps of the ladder, each a query string: mode=<TransportCatalog key>&relay=<name>&endpoint=
 * <host:port>, or for a call room mode=video&relay=<name>&room=<provider:room>; a config without
 * "ways" is itself its only way.
 *
 * The native core is given, per step, the TUN fd and the config with the step's way under "way"
 * (a call room's local proxy under "socks"). Its startTunnel answers JSON: "ok", "relay" and
 * "obfuscation" of the way it runs, or "ok":false and "error". Its stats() answer JSON:
 * "last_handshake_secs" (-1 none yet), "rx_bytes" when it counts them, and the fault counters of
 * CoreFaults under the snake_case names of its fields (such as "rejected", "dead_why").
 */
class ZalneRenVpnService : VpnService(), GateHost {

    companion object Shared {
        /** Java reads the companion as TunnelHelper: its static helpers take it as their first
         * argument. */
        @JvmField
        val Companion = TunnelHelper()

        /** disconnected, connecting, connected or error; written only by the service. */
        @JvmField
        @Volatile
        var state: String = "disconnected"

        @JvmField
        @Volatile
        var live: WeakReference<ZalneRenVpnService>? = null

        @JvmField
        @Volatile
        var lastError: String? = null

        @JvmField
        @Volatile
        var lastErrorKind: String? = null

        @JvmField
        @Volatile
        var connectedRelay: String? = null

        /** Mode key of the connected way (TransportCatalog.LABELS). */
        @JvmField
        @Volatile
        var connectedObfuscation: String? = null

        /** "i/n name" of the step being tried; shown only while connecting. */
        @JvmField
        @Volatile
        var ladderStep: String? = null

        /** (kind, message) of the core's last refusal to prepare; TunnelHelper writes it. */
        @JvmField
        @Volatile
        var lastRefusal: ObjectPair? = null

        /** The core's refusal codes that end a start without retrying, mapped to their kind. */
        @JvmField
        val REFUSALS: Map<String, String> = mapOf("subscription_required" to "subscription_inactive")

        @JvmField
        @Volatile
        var prepareDoneAt = 0L

        @JvmField
        @Volatile
        var prepareTookMs = 0L

        @JvmField
        @Volatile
        var paidUntilSec = 0L

        /** The core's own list of direct apps (from prepare, or the bridge's appsChanged). */
        @JvmField
        @Volatile
        var coreDirect: List<String> = emptyList()

        @JvmField
        @Volatile
        var lockdownUnreadableTold = false

        /** Apps kept inside the tunnel on a call step even when they are listed as direct. */
        @JvmField
        val WHITELIST_TUNNEL_APPS: Set<String> = emptySet()

        const val ACTION_CONNECT = "org.zalneren.vpn.CONNECT"
        const val ACTION_AUTOCONNECT = "org.zalneren.vpn.AUTOCONNECT"
        const val ACTION_DISCONNECT = "org.zalneren.vpn.DISCONNECT"
        const val ACTION_APPS_CHANGED = "org.zalneren.vpn.APPS_CHANGED"
        const val ACTION_RETRY_ALARM = "org.zalneren.vpn.RETRY_ALARM"
        const val ACTION_SLEEP_WATCH = "org.zalneren.vpn.SLEEP_WATCH"
        const val ACTION_WATCHDOG = "org.zalneren.vpn.WATCHDOG"
        const val NOTIFICATION_ID = 7311
        const val CHANNEL_ID = "zalneren_vpn"
        private const val TAG = "ZalneRenVpn"

        /** A parameter of a way (key=value&...); null when it has none. */
        @JvmStatic
        fun wayParam(way: String, key: String): String? =
            way.split('&').firstOrNull { it.startsWith("$key=") }?.substring(key.length + 1)

        // Posted bodies (VpnServiceTask ops 0..3), all for the attempt they were posted in.

        /** The core advised another mode on this network: the ladder restarts on it first. */
        @JvmStatic
        fun switchSpeed(service: ZalneRenVpnService, attempt: Long, network: String, mode: String) {
            if (service.attempt != attempt || service.destroying || state != "connected") return
            val config = service.ladderConfig ?: return
            val ways = service.waysFrom(config)
            val first = ways.firstOrNull { service.obfuscationOf(it) == mode } ?: return
            Log.i(TAG, "совет ядра для $network: перейти на ${service.modeName(mode)}")
            service.advisedMode = mode
            service.startTunnel(service.withWaysFirst(config, listOf(first)), true, reason = "совет ядра: ${service.modeName(mode)}", keepAttempt = true)
        }

        /** A weak link during a call: the call's frame rate drops to fps. */
        @JvmStatic
        fun switchThrottle(service: ZalneRenVpnService, attempt: Long, reason: String, fps: String) {
            if (service.attempt != attempt || service.destroying) return
            CallRoomManager.setLiveFps(fps.toInt(), true)
            Log.i(TAG, "звонок: $reason — кадров $fps/с")
        }

        /** The link came back: the call's frame rate returns to fps. */
        @JvmStatic
        fun throttleSwitch2(service: ZalneRenVpnService, attempt: Long, reason: String, fps: String) {
            if (service.attempt != attempt || service.destroying) return
            CallRoomManager.setLiveFps(fps.toInt(), false)
            Log.i(TAG, "звонок: $reason — кадров снова $fps/с")
        }

        /** The mode the core advised came up: the outcome goes back to it. */
        @JvmStatic
        fun switchSpeedNested(service: ZalneRenVpnService, attempt: Long, network: String, mode: String) {
            if (service.attempt != attempt) return
            Thread {
                try {
                    VpnSessionGuard.reportBypassOutcome(network, mode)
                } catch (e: Throwable) {
                    Log.w(TAG, "итог совета ядру не передан", e)
                }
            }.start()
        }

        @JvmStatic
        fun onCarrierMaybeChanged(service: ZalneRenVpnService, now: Long, lost: Network?, validated: Network?, current: Network?, key: String) {
            service.carrierNow(now, lost, validated, current, key)
        }

        @JvmStatic
        fun onCarrierMaybeChangedLate(service: ZalneRenVpnService, now: Long, lost: Network?, validated: Network?, current: Network?, key: String) {
            service.carrierSettled(now, current, key)
        }

        @JvmStatic
        fun ensureRegistered(service: ZalneRenVpnService) {
            service.register()
        }

        @JvmStatic
        fun sendInstallHintSafely(service: ZalneRenVpnService) {
            // The core hears whether this network is a known white list before it is asked for
            // anything on it.
            try {
                ZalneRenNative.INSTANCE.accountHintWhitelist(TunnelHelper.isLeakGuardNeeded(service))
            } catch (e: Throwable) {
                Log.w(TAG, "подсказку «известный белый список» ядру не передали", e)
            }
        }

        @JvmStatic
        fun onTunnelUp(service: ZalneRenVpnService) {
            service.publishConnected()
        }

        @JvmStatic
        fun runOnRevoke(service: ZalneRenVpnService, reason: String) {
            Log.w(TAG, "система забрала VPN: $reason")
            service.attempt++
            service.ladderJob?.cancel()
            service.releaseBoost("система забрала VPN")
            service.stopCore()
            service.closeDescriptor()
            service.holding = false
            connectedObfuscation = null
            connectedRelay = null
            ladderStep = null
            state = "disconnected"
            service.stopForegroundCompat()
            service.stopSelf()
        }

        /** A note of this attempt is told once; the same note again is throttled. */
        @JvmStatic
        fun isNoteThrottled(attempt: Long, service: ZalneRenVpnService, note: ObjectPair): Any {
            synchronized(service.notesTold) {
                if (service.notesAttempt != attempt) {
                    service.notesAttempt = attempt
                    service.notesTold.clear()
                }
                return !service.notesTold.add("${note.first}\n${note.second}")
            }
        }

        /** The data saver state for DeviceSetupState (1 off, 2 on but this app allowed, 3 on). */
        @JvmStatic
        fun connectivityDeviceSetup(cm: ConnectivityManager): Any? = try {
            cm.restrictBackgroundStatus
        } catch (e: Throwable) {
            null
        }

        @JvmStatic
        fun moveRoom2(text: String?, service: ZalneRenVpnService, attempt: Long) {
            if (service.attempt != attempt || service.destroying) return
            if (!TunnelHelper.isWanted(service)) return
            service.lastRoomMoveAt = System.currentTimeMillis()
            service.startTunnel(text, true, reason = "перехожу в другую комнату", keepAttempt = true)
        }

        /** The network changed under the tunnel: a pending fetch is dropped and the ladder
         * restarts on the config at hand. */
        @JvmStatic
        fun rebuildForNetwork2(pending: Future<*>, service: ZalneRenVpnService, attempt: Long, text: String?, fallback: String?) {
            pending.cancel(true)
            if (service.attempt != attempt || service.destroying) return
            if (!TunnelHelper.isWanted(service)) return
            service.startTunnel(text ?: service.ladderConfig ?: fallback, true, reason = "сеть сменилась", keepAttempt = true)
        }
    }

    /** Counts of network events and of health check outcomes (HealthState). */
    class Tally {
        @JvmField
        var netAppeared = 0

        @JvmField
        var netValidated = 0

        @JvmField
        var netLost = 0

        @JvmField
        var netAcceptedUnverified = 0

        private val health = IntArray(HealthState.values().size)

        fun record(outcome: HealthState) {
            synchronized(this) { health[outcome.ordinal]++ }
        }

        override fun toString(): String = synchronized(this) {
            "сети: +$netAppeared −$netLost ✓$netValidated ?$netAcceptedUnverified; проверки: " +
                HealthState.values().joinToString(" ") { "${it.name.lowercase()} ${health[it.ordinal]}" }
        }
    }

    // Timings and rules of the jobs that run on the service.
    val RETRY_ALARM_WAKE_MS = 30_000L
    val PROBE_WAKE_MS = 40_000L
    val QUICK_RETRY_MS = 5_000L
    val ROOM_CHECK_EVERY_MS = 300_000L
    val ROOM_MOVE_COOLDOWN_MS = 1_800_000L
    val ROOM_MOVE_JITTER_MS = 60_000L
    val ROOM_PRESSES_TO_MOVE = 3
    val CLIMB_AFTER_LADDER_MS = 600_000L
    val OWNER_WATCH_EVERY_MS = 240_000L
    val ROOM_RACE_RECHECK_MS = 45_000L
    val EARLY_LADDER_RECHECK = true
    val EARLY_RECHECK_MS: List<Long> = listOf(10_000L, 25_000L)
    val TCP_PROBE_MODES: Set<String> = setOf("tcp", "tcp_tls")
    private val HANDSHAKE_WAIT_MS = 12_000
    private val DATA_WAIT_MS = 8_000
    private val SLEEP_WATCH_EVERY_MS = 900_000L
    private val WATCHDOG_EVERY_MS = 900_000L

    @JvmField
    @Volatile
    var descriptor: ParcelFileDescriptor? = null

    /** The current descriptor keeps the app's own traffic inside the tunnel. */
    @JvmField
    @Volatile
    var descriptorInside = false

    /** Inside descriptors still closing, and when the last one closed (elapsedRealtime). */
    @JvmField
    val insideClosing = AtomicInteger(0)

    @JvmField
    @Volatile
    var insideClosedAt = 0L

    /** The descriptor is held without a working core, so nothing leaks past the tunnel. */
    @JvmField
    @Volatile
    var holding = false

    @JvmField
    @Volatile
    var destroying = false

    @Volatile
    var attempt = 0L

    @Volatile
    var rebuilding = false

    @Volatile
    var appsStale = false

    /** Packages installed since the lists were last applied; also its own lock. */
    val appsInstalled: MutableSet<String> = HashSet()

    val tally = Tally()

    /** Networks seen validated, until lost; also its own lock. */
    val validatedSeen: MutableSet<Network> = HashSet()

    @Volatile
    var acceptUnvalidated = false

    @Volatile
    var connectedWay: String? = null

    /** The config the ladder climbs; it wins over lastConfig. */
    @Volatile
    var ladderConfig: String? = null

    @Volatile
    var lastConfig: String? = null

    @Volatile
    var ladderJob: Job? = null

    /** Generation of the connecting watches. */
    @Volatile
    var yellowWatch = 0L

    /** Last progress while connecting (uptimeMillis). */
    @JvmField
    @Volatile
    var yellowSince = 0L

    /** When a room refused entry, per room key (elapsedRealtime). */
    @JvmField
    val roomRefusedAt: MutableMap<String, Long> = ConcurrentHashMap()

    @JvmField
    @Volatile
    var reportRelay: String? = null

    @JvmField
    @Volatile
    var reportMode: String? = null

    @Volatile
    var retryWake: PowerManager.WakeLock? = null

    /** Wakes a waiting self-revive early. */
    val retryKick = Channel<Unit>(Channel.CONFLATED)

    /** Wakes a job that waits for the screen to come on. */
    @Volatile
    var freezeWake: Channel<Unit>? = null

    @Volatile
    var callBoost: RoomBoostController? = null

    @Volatile
    var sleepCallHealsInDark = 0

    @Volatile
    var sleepDirectHealsInDark = 0

    @Volatile
    var checking = false

    /** When data last came in (ms, 0 never). */
    @Volatile
    var lastRxAt = 0L

    /** What the last revive did. */
    @Volatile
    var lastRevive = ""

    @Volatile
    var retryStep = 0

    @Volatile
    var lastRoomMoveAt = 0L

    /** A fresh prepare after the network changed, dropped when a lost network needs the tunnel
     * rebuilt at once. */
    @Volatile
    private var pendingPrepare: Future<*>? = null
    private val preparer = Executors.newSingleThreadExecutor()
    @Volatile
    private var builtOnNetwork: Network? = null
    /** The mode the core advised, until the tunnel comes up on it. */
    @Volatile
    private var advisedMode: String? = null
    private val notesTold = HashSet<String>()
    private var notesAttempt = -1L
    private var lastRxBytes = -1L
    private var descriptorSig: String? = null
    private var builtOn: String? = null
    private var registered = false
    private var appsJob: Job? = null
    private var retryJob: Job? = null
    private var reviveJob: Job? = null
    private val connectedJobs = ArrayList<Job>()
    private var watcher: NetworkWatcher? = null
    private val receivers = ArrayList<AppEventReceiver>()
    private lateinit var handler: Handler
    private lateinit var scope: CoroutineScope

    /** The main looper as a coroutine dispatcher; its delays are the looper's. */
    @OptIn(InternalCoroutinesApi::class)
    private class LooperDispatcher(val handler: Handler) : CoroutineDispatcher(), Delay {
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            handler.post(block)
        }

        override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
            val resume = Runnable { continuation.resume(Unit) }
            handler.postDelayed(resume, timeMillis.coerceAtMost(Long.MAX_VALUE / 2))
            continuation.invokeOnCancellation { handler.removeCallbacks(resume) }
        }
    }

    // ---- lifecycle ----

    override fun onCreate() {
        super.onCreate()
        live = WeakReference(this)
        handler = Handler(Looper.getMainLooper())
        scope = CoroutineScope(SupervisorJob() + LooperDispatcher(handler))
        // Boot and always-on starts come without the activity, which otherwise starts the log.
        try {
            ZalneRenNative.INSTANCE.initLogging()
        } catch (e: Throwable) {
            Log.w(TAG, "журнал ядра не включился", e)
        }
        Thread {
            try {
                ZalneRenNative.INSTANCE.accountInit(filesDir.absolutePath)
                VpnSessionGuard.flushPendingNotes(this)
            } catch (e: Throwable) {
                Log.w(TAG, "ядро не приняло папку данных", e)
            }
        }.start()
        handler.post(ServiceCallTask(this, 0))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action == ACTION_DISCONNECT) {
            disconnect()
            return START_NOT_STICKY
        }
        // Started as a foreground service: the notice goes up before anything else.
        goForeground()
        when (action) {
            ACTION_CONNECT -> {
                TunnelHelper.setWanted(this, true)
                armWatchdog()
                startTunnel(intent?.getStringExtra("config"), true, freshConfig = true, reason = "человек нажал «Подключить»")
            }
            ACTION_AUTOCONNECT -> autoConnect(if (intent?.getBooleanExtra("org.zalneren.vpn.BRING_BACK", false) == true) "возврат туннеля" else "по включению телефона", "off_boot")
            ACTION_APPS_CHANGED -> {
                intent?.getStringArrayListExtra("org.zalneren.vpn.CORE")?.let { coreDirect = ArrayList(it) }
                appsChanged("список приложений изменили")
            }
            // The system's always-on start, or a restart after the process was killed.
            else -> autoConnect("постоянный VPN", "off_always_on")
        }
        return START_STICKY
    }

    override fun onRevoke() {
        handler.post(VpnRetryTask(this, "другой VPN или человек в настройках", 0))
    }

    override fun onDestroy() {
        destroying = true
        Log.i(TAG, "служба закрывается; ${tally}")
        scope.cancel()
        preparer.shutdownNow()
        disarmRetryAlarm()
        disarmSleepWatch()
        unregister()
        stopCore()
        closeDescriptor()
        holding = false
        CallRoomManager.disconnectAll()
        letSleep(retryWake)
        retryWake = null
        if (state == "connected" || state == "connecting") state = "disconnected"
        ladderStep = null
        connectedObfuscation = null
        connectedRelay = null
        getSharedPreferences("zalneren_exit_reports", Context.MODE_PRIVATE).edit().putBoolean("tunnel_up", false).apply()
        if (live?.get() === this) live = null
        super.onDestroy()
    }

    private fun goForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26 && nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW))
        }
        val text = when (state) {
            "connected" -> "VPN включён" + (connectedObfuscation?.let { " · " + modeName(it) } ?: "")
            "connecting" -> "Подключаюсь…"
            else -> "VPN выключен"
        }
        val open = PendingIntent.getActivity(this, NOTIFICATION_ID, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
        val note = builder.setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("ZalneRen")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, note)
    }

    private fun stopForegroundCompat() {
        if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE) else @Suppress("DEPRECATION") stopForeground(true)
    }

    /** A start nobody tapped (boot, update, always-on): only a wanted tunnel comes up, on a config
     * prepared now; a refusal of the core ends it. */
    private fun autoConnect(why: String, offMark: String) {
        if (!TunnelHelper.isWanted(this)) {
            Log.i(TAG, "$why: туннель выключен человеком — не поднимаю")
            getSharedPreferences("zalneren-tunnel", Context.MODE_PRIVATE).edit().putBoolean(offMark, true).apply()
            stopForegroundCompat()
            stopSelf()
            return
        }
        if (state == "connected" || state == "connecting") return
        armWatchdog()
        val mine = ++attempt
        state = "connecting"
        ladderStep = null
        Log.i(TAG, "$why: туннель нужен — собираю настройки")
        Thread {
            val prep = try {
                TunnelHelper.prepareDefault(Companion, this)
            } catch (e: Throwable) {
                Log.w(TAG, "настройки не собрались", e)
                null
            }
            val refusal = lastRefusal
            val config = try {
                prep?.let { JSONObject(it) }?.takeIf { it.optBoolean("ok", false) }?.optJSONObject("result")?.toString()
            } catch (e: Throwable) {
                null
            }
            handler.post {
                if (attempt != mine || destroying) return@post
                when {
                    refusal != null -> refuse(refusal, mine)
                    config != null -> startTunnel(config, true, freshConfig = true, reason = why, keepAttempt = true)
                    else -> {
                        val error = try { prep?.let { JSONObject(it).optString("error") } } catch (e: Throwable) { null }
                        fail("настройки не получены" + (if (!error.isNullOrEmpty()) ": $error" else ""), "service_panic",
                            "$why: настройки не получены (${error ?: "ответа нет"})", mine)
                        scheduleRetry("настройки не получены")
                    }
                }
            }
        }.start()
    }

    private fun disconnect() {
        Log.i(TAG, "человек выключил туннель")
        TunnelHelper.setWanted(this, false)
        disarmWatchdog()
        attempt++
        ladderJob?.cancel()
        retryJob?.cancel()
        disarmRetryAlarm()
        releaseBoost("туннель выключили")
        CallRoomManager.disconnectAll()
        stopCore()
        closeDescriptor()
        holding = false
        connectedWay = null
        connectedObfuscation = null
        connectedRelay = null
        ladderStep = null
        lastError = null
        lastErrorKind = null
        state = "disconnected"
        getSharedPreferences("zalneren_exit_reports", Context.MODE_PRIVATE).edit().putBoolean("tunnel_up", false).apply()
        stopForegroundCompat()
        stopSelf()
    }

    // ---- the ladder ----

    /**
     * (Re)starts the ladder on config from its first way. stopFirst stops the running core before;
     * freshConfig says the config was just prepared; keepAttempt keeps the attempt of the caller;
     * noRevive: when every way fails, no self-revive follows (the fresh settings were the retry).
     */
    fun startTunnel(
        config: String?,
        stopFirst: Boolean,
        freshConfig: Boolean = false,
        reason: String? = null,
        keepAttempt: Boolean = false,
        message: String? = null,
        noRevive: Boolean = false,
    ) {
        if (destroying) return
        if (config.isNullOrEmpty()) {
            fail("нет настроек", "service_panic", "поднять туннель не из чего: настроек нет")
            return
        }
        val ways = try {
            waysFrom(config)
        } catch (e: Throwable) {
            emptyList()
        }
        if (ways.isEmpty()) {
            fail("настройки не читаются", "service_panic", "в настройках нет ни одного способа")
            return
        }
        if (!keepAttempt) attempt++
        val mine = attempt
        Log.i(TAG, "поднимаю туннель: ${reason ?: message ?: "заход $mine"}")
        releaseBoost("туннель поднимается заново")
        message?.let { tellStep(it) }
        ladderJob?.cancel()
        if (freshConfig) roomRefusedAt.clear()
        ladderConfig = config
        lastConfig = config
        connectedWay = null
        connectedObfuscation = null
        connectedRelay = null
        lastError = null
        lastErrorKind = null
        ladderStep = null
        state = "connecting"
        rebuilding = true
        yellowSince = SystemClock.uptimeMillis()
        goForeground()
        // The old core has to come down first; the watch ends the attempt if it does not.
        val stopWatch = ++yellowWatch
        scope.launch { YellowWatchJob(this@ZalneRenVpnService, stopWatch, mine).run() }
        ladderJob = scope.launch(Dispatchers.IO) {
            if (stopFirst) stopCore()
            if (attempt != mine || destroying) return@launch
            val watch = ++yellowWatch
            yellowSince = SystemClock.uptimeMillis()
            scope.launch { ForegroundJob(this@ZalneRenVpnService, watch).run() }
            climb(mine, config, ways, noRevive)
        }
    }

    /** The config with the given ways moved to the front of its ladder. */
    fun withWaysFirst(config: String, first: List<String>): String {
        val ways = waysFrom(config)
        val order = first + ways.filter { it !in first }
        return JSONObject(config).put("ways", JSONArray(order)).toString()
    }

    private fun climb(mine: Long, config: String, ways: List<String>, noRevive: Boolean) {
        val messages = ArrayList<String>()
        val label = WayLabelFormatter(0, ways, this)
        var i = 0
        while (i < ways.size) {
            if (attempt != mine || destroying) return
            val way = ways[i]
            val mode = obfuscationOf(way)
            if (mode in NetworkModes.callModes) {
                if (roomRace(mine, config, way, i, messages)) return
                i++
                continue
            }
            val step = label.invoke(i, way) as String
            ladderStep = step
            yellowSince = SystemClock.uptimeMillis()
            if (runStep(mine, config, way, null, step, messages)) {
                onStepUp(mine, way, i)
                return
            }
            i++
        }
        if (attempt != mine || destroying) return
        val summary = TunnelHelper.summarizeList(messages, 400)
        handler.post {
            if (attempt != mine || destroying) return@post
            rebuilding = false
            fail("не удалось подключиться: ни один способ не ответил", "no_way", summary, mine)
            if (!noRevive) scheduleRetry("ни один способ не ответил")
        }
    }

    /** One step: the descriptor, the core on it, the handshake and the first data. */
    private fun runStep(mine: Long, config: String, way: String, socks: String?, step: String, messages: ArrayList<String>): Boolean {
        val stepConfig = try {
            val c = JSONObject(config)
            if (c.has("ways")) c.put("way", way)
            if (socks != null) c.put("socks", socks)
            c.toString()
        } catch (e: Throwable) {
            messages.add("$step: способ не читается")
            return false
        }
        val fd = ensureDescriptor(config, obfuscationOf(way)) ?: run {
            messages.add("$step: система не дала туннель")
            return false
        }
        if (attempt != mine) return false
        Log.i(TAG, "ступень $step")
        val reply = try {
            ZalneRenNative.INSTANCE.startTunnel(fd.fd, stepConfig)
        } catch (e: Throwable) {
            Log.w(TAG, "ядро не приняло ступень $step", e)
            null
        }
        val refused = try {
            reply == null || !JSONObject(reply).optBoolean("ok", false)
        } catch (e: Throwable) {
            true
        }
        if (refused) {
            val why = try { reply?.let { JSONObject(it).optString("error") } } catch (e: Throwable) { null }
            messages.add("$step: ядро не взялось" + (if (!why.isNullOrEmpty()) " ($why)" else ""))
            tellStep("ступень $step: ядро не взялось")
            return false
        }
        VpnServiceAction(this, 0).transform(reply)
        yellowSince = SystemClock.uptimeMillis()
        if (!ZalneRenNative.INSTANCE.waitForHandshake(HANDSHAKE_WAIT_MS)) {
            messages.add("$step: нет рукопожатия")
            tellStep("ступень $step: нет рукопожатия")
            stopCore()
            return false
        }
        if (attempt != mine) return false
        if (!ZalneRenNative.INSTANCE.confirmData(DATA_WAIT_MS)) {
            messages.add("$step: данные не пошли")
            tellStep("ступень $step: данные не пошли")
            stopCore()
            return false
        }
        return attempt == mine
    }

    private fun onStepUp(mine: Long, way: String, index: Int) {
        if (attempt != mine) return
        connectedWay = way
        handler.post(ServiceCallTask(this, 2))
        if (index > 0) {
            // A lower step won: the upper ones are tried again once the network settles.
            scope.launch { rebuildAfterLadder(mine) }
        }
    }

    /** The call rooms the core offers for this attempt, the way's own room first. */
    private fun roomsFor(way: String): List<JSONObject> {
        val rooms = LinkedHashMap<String, JSONObject>()
        for (k in 0 until 3) {
            val room = try {
                ZalneRenNative.INSTANCE.accountRequest("video_room", JSONObject().put("attempt", k).toString())
                    ?.let { JSONObject(it) }?.takeIf { it.optString("response") == "video_room" }
            } catch (e: Throwable) {
                Log.d(TAG, "комнату у ядра не получили", e)
                null
            } ?: break
            rooms.putIfAbsent(CallRoomManager.roomKey(room), room)
        }
        val own = roomKey(way)
        return rooms.values.sortedBy { if (CallRoomManager.roomKey(it) == own) 0 else 1 }
    }

    /** The call step at ladder index `at`: its rooms are raced, the won room's proxy carries the
     * core. A direct port opening during the race restarts the ladder (MoveRoomTask kind 3). */
    private fun roomRace(mine: Long, config: String, way: String, at: Int, messages: ArrayList<String>): Boolean {
        val rooms = roomsFor(way)
        if (rooms.isEmpty()) {
            messages.add("${wayName(way)}: комнат нет")
            return false
        }
        val relay = wayParam(way, "relay").orEmpty()
        val raceWays = rooms.map { "mode=video&relay=$relay&room=" + CallRoomManager.roomKey(it) }
        val label = WayLabelFormatter(at, raceWays, this)
        val indices = ArrayList(raceWays.indices.toList())
        val progress = RegexHolder()
        progress.value = ""
        val entry = RoomEntryStep(indices, HashSet<Int>(), this, raceWays, label, unnamed.ResultTransformer { failed ->
            reportRelayFailed(failed as String)
            UnitValue.INSTANCE
        }, messages, progress)
        ladderStep = label.invoke(0, raceWays[0]) as String
        yellowSince = SystemClock.uptimeMillis()
        val portOpened = AtomicBoolean(false)
        val probe = scope.launch(Dispatchers.IO) { roomRaceProbe(mine, portOpened, config) }
        val gate = ConnectionGate(this)
        val won = try {
            CallRoomManager.connectRace(this, ArrayList(rooms),
                unnamed.CancelCheck { attempt != mine || destroying || portOpened.get() }, SharedUtils.buildNetworkWarning(linkFacts()), gate, entry)
        } catch (e: Throwable) {
            Log.w(TAG, "гонка комнат сорвалась", e)
            null
        } finally {
            probe.cancel()
        }
        if (portOpened.get() && attempt == mine) {
            handler.post(MoveRoomTask(this, mine, config, 3))
            return true
        }
        if (won == null || attempt != mine) return false
        val roomWay = raceWays[won.index]
        val step = label.invoke(won.index, roomWay) as String
        val route = won.route
        val socks = "socks5h://" + route.user + ":" + route.password + "@" + route.address
        ladderStep = step
        if (runStep(mine, config, roomWay, socks, step, messages)) {
            onStepUp(mine, roomWay, at)
            return true
        }
        CallRoomManager.leaveRoom()
        return false
    }

    private fun reportRelayFailed(way: String) {
        val network = VpnSessionGuard.readNetworkSnapshot(this).network
        Thread {
            try {
                VpnSessionGuard.reportRelayFailedNow(network, listOf(roomKey(way)))
            } catch (e: Throwable) {
                Log.d(TAG, "отказ комнаты ядру не передан", e)
            }
        }.start()
    }

    /** Tried by ConnectionGate when the call provider's sign-in is out of reach: the call's DNS is
     * dropped so the next room resolves afresh, and a validated network is awaited. */
    override fun recoverProvider(): Boolean {
        VpnSessionGuard.closeDnsCall()
        val until = SystemClock.elapsedRealtime() + 10_000L
        while (SystemClock.elapsedRealtime() < until && !destroying) {
            if (validatedCarrier() != null) return true
            Thread.sleep(500L)
        }
        return validatedCarrier() != null
    }

    /** Enters "connected" with the way the core reported. */
    fun publishConnected() {
        if (destroying) return
        rebuilding = false
        connectedObfuscation = reportMode ?: obfuscationOf(connectedWay)
        connectedRelay = reportRelay
        ladderStep = null
        lastError = null
        lastErrorKind = null
        holding = false
        state = "connected"
        yellowWatch++
        builtOn = NetworkUtils.operatorKey(this)
        builtOnNetwork = NetworkUtils.currentCarrier(this)
        retryStep = 0
        retryJob?.cancel()
        disarmRetryAlarm()
        letSleep(retryWake)
        retryWake = null
        getSharedPreferences("zalneren_exit_reports", Context.MODE_PRIVATE).edit().putBoolean("tunnel_up", true).apply()
        Log.i(TAG, "туннель поднят: ${modeName(connectedObfuscation ?: "none")}" + (connectedRelay?.let { ", $it" } ?: ""))
        goForeground()
        val mine = attempt
        synchronized(connectedJobs) {
            connectedJobs.forEach { it.cancel() }
            connectedJobs.clear()
            connectedJobs += scope.launch(Dispatchers.IO) {
                ScreenStateWatcher(this@ZalneRenVpnService, mine, getSystemService(PowerManager::class.java)).run()
            }
            connectedJobs += scope.launch(Dispatchers.IO) { notifyTunnelUp(mine) }
            connectedJobs += scope.launch(Dispatchers.IO) { watchOwnerAlert(mine) }
            if (connectedObfuscation in NetworkModes.callModes) {
                val room = roomKey(connectedWay)
                connectedJobs += scope.launch(Dispatchers.IO) {
                    RoomMoveLoop(this@ZalneRenVpnService, mine, room, null, room).run()
                }
                // A call carries the tunnel: an extra room is bonded beside it and watched.
                val boost = RoomBoostController(this)
                callBoost = boost
                connectedJobs += scope.launch { BoostJob(boost, 1).run() }
                connectedJobs += scope.launch { BoostJob(boost, 3).run() }
            }
        }
        if (appsStale) appsChanged("туннель поднялся")
        val mode = connectedObfuscation ?: "none"
        if (advisedMode != null && advisedMode == mode) {
            advisedMode = null
            handler.post(VpnServiceTask(this, mine, VpnSessionGuard.readNetworkSnapshot(this).network, mode, 3))
        }
        Thread {
            // The core may know a better mode for this network.
            try {
                val network = VpnSessionGuard.readNetworkSnapshot(this).network
                val advice = VpnSessionGuard.fetchBypassAdvice(network, mode)
                if (advice != null) handler.post(VpnServiceTask(this, mine, network, advice.mode, 0))
            } catch (e: Throwable) {
                Log.d(TAG, "совета ядра не спросили", e)
            }
        }.start()
    }

    /** Ends the attempt with an error the person sees; nothing retries unless the caller does. */
    fun fail(userText: String, kind: String, detail: String, attempt: Long = this.attempt) {
        if (attempt != this.attempt) return
        Log.e(TAG, "отказ ($kind): $detail")
        endAttempt("заход не удался", userText, kind)
        VpnSessionGuard.queueReportAndWake(this, if (kind == "attempt_aborted") "abort" else kind, detail)
        goForeground()
    }

    /** Closes the current attempt in the error state with text and kind, letting the extra rooms go with why. */
    private fun endAttempt(why: String, text: String, kind: String) {
        this.attempt++
        ladderJob?.cancel()
        releaseBoost(why)
        endCore()
        lastError = text
        lastErrorKind = kind
        ladderStep = null
        connectedObfuscation = null
        connectedRelay = null
        state = "error"
        rebuilding = false
    }

    /** The extra call rooms are let go with why. */
    private fun releaseBoost(why: String) {
        val boost = callBoost ?: return
        callBoost = null
        scope.launch(Dispatchers.IO) { boost.syncNames(ReleaseReason(why)) }
    }

    /** Ends the attempt on the core's refusal (kind, message): no retry. */
    fun refuse(refusal: ObjectPair, attempt: Long = this.attempt) {
        if (attempt != this.attempt) return
        val kind = refusal.first as String
        val text = refusal.second as String
        Log.w(TAG, "отказ ядра ($kind): $text")
        endAttempt("отказ ядра", text, kind)
        retryJob?.cancel()
        disarmRetryAlarm()
        disarmWatchdog()
        tell(kind, text)
        stopForegroundCompat()
        stopSelf()
    }

    /** The core stops; with the leak guard on, a wanted tunnel keeps its descriptor (holding). */
    private fun endCore() {
        stopCore()
        CallRoomManager.disconnectAll()
        if (descriptor != null && TunnelHelper.isLeakGuardEnabled(this) && TunnelHelper.isWanted(this)) {
            holding = true
            Log.i(TAG, "защита от утечек: держу туннель без ядра")
        } else {
            closeDescriptor()
        }
    }

    /** A report to the core about this attempt; the same note is told once. */
    fun tell(kind: String, text: String) {
        if (NoteThrottleCheck(this, attempt).transform(ObjectPair(kind, text)) == true) return
        val way = connectedObfuscation ?: "none"
        Thread {
            try {
                ZalneRenNative.INSTANCE.accountReportWay(kind, text, deviceLine(), "", way)
            } catch (e: Throwable) {
                Log.d(TAG, "весть ядру не передана", e)
            }
        }.start()
    }

    /** A step of the ladder, for the log and the step report. */
    fun tellStep(text: String) {
        Log.i(TAG, text)
        tell("bypass_step", text)
    }

    private fun deviceLine(): String = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}); " +
        DeviceSetupState(getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName),
            if (Build.VERSION.SDK_INT >= 28) getSystemService(ActivityManager::class.java)?.isBackgroundRestricted else null,
            if (Build.VERSION.SDK_INT >= 28) getSystemService(UsageStatsManager::class.java)?.appStandbyBucket else null,
            getSystemService(ConnectivityManager::class.java)?.let { connectivityDeviceSetup(it) } as Int?,
            if (Build.VERSION.SDK_INT >= 31) getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() else null,
            UpdateNotifier.notificationsEnabled(this), alwaysOnNow(), lockdownNow(), TunnelHelper.isLeakGuardEnabled(this)).describe()

    // ---- the descriptor and the core ----

    /** The descriptor for config, reused while its settings are the same. */
    private fun ensureDescriptor(config: String, mode: String): ParcelFileDescriptor? {
        val inside = !VpnSessionGuard.isCooldownActive()
        val c = JSONObject(config)
        val excluded = excludedApps(c, mode)
        val sig = TunnelHelper.buildTunnelConfig(c) + "|" + excluded.sorted().joinToString(",") + "|" + inside
        val current = descriptor
        if (current != null && sig == descriptorSig) return current
        val builder = Builder().setSession("ZalneRen")
        builder.addAddress(c.optString("tunnel_ipv4", "10.64.0.2"), c.optInt("tunnel_ipv4_prefix", 32))
        builder.addRoute("0.0.0.0", 0)
        val v6 = c.optString("tunnel_ipv6", "")
        if (v6.isNotEmpty()) {
            builder.addAddress(v6, c.optInt("tunnel_ipv6_prefix", 128))
            builder.addRoute("::", 0)
        }
        builder.addDnsServer(c.optString("dns", "10.64.0.1"))
        for (pkg in excluded + (if (inside) emptyList() else listOf(packageName))) {
            try {
                builder.addDisallowedApplication(pkg)
            } catch (e: Throwable) {
                Log.d(TAG, "мимо туннеля не пустить $pkg: нет такого", e)
            }
        }
        builder.setBlocking(c.optBoolean("blocking", true))
        builder.setConfigureIntent(PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        val fresh = try {
            builder.establish()
        } catch (e: Throwable) {
            Log.w(TAG, "система не дала туннель", e)
            null
        } ?: return null
        closeDescriptor()
        descriptor = fresh
        descriptorInside = inside
        descriptorSig = sig
        holding = false
        return fresh
    }

    /** The apps past the tunnel: direct_apps; on a call step less the call-tunnel apps. */
    private fun excludedApps(c: JSONObject, mode: String): Set<String> {
        val direct = AppListRefresher.parseStringList(c.toString(), "direct_apps")
        val call = AppListRefresher.parseStringList(c.toString(), "call_tunnel_apps")
        return AppListRefresher.selectApps(mode in NetworkModes.callModes, direct, call) - packageName
    }

    fun closeDescriptor() {
        val fd = descriptor ?: return
        descriptor = null
        descriptorSig = null
        val inside = descriptorInside
        if (inside) insideClosing.incrementAndGet()
        try {
            fd.close()
        } catch (e: Throwable) {
            Log.d(TAG, "дескриптор не закрылся", e)
        } finally {
            if (inside) {
                insideClosedAt = SystemClock.elapsedRealtime()
                insideClosing.decrementAndGet()
            }
        }
    }

    fun stopCore() {
        try {
            ZalneRenNative.INSTANCE.stopTunnel()
        } catch (e: Throwable) {
            Log.w(TAG, "ядро не остановилось", e)
        }
    }

    private fun stats(): JSONObject? = try {
        JSONObject(ZalneRenNative.INSTANCE.stats() ?: "{}").also {
            val rx = it.optLong("rx_bytes", -1L)
            if (rx > lastRxBytes && lastRxBytes >= 0L) lastRxAt = System.currentTimeMillis()
            if (rx >= 0L) lastRxBytes = rx
        }
    } catch (e: Throwable) {
        null
    }

    /** The core had a handshake within the last three minutes. */
    fun handshakeFresh(): Boolean {
        val secs = stats()?.optInt("last_handshake_secs", -1) ?: -1
        return secs in 0..180
    }

    fun coreFaultsNow(): CoreFaults? {
        val s = stats() ?: return null
        return CoreFaults(s.optLong("recv_errors"), s.optString("recv_last"), s.optLong("send_errors"), s.optString("send_last"),
            s.optLong("send_too_big"), s.optLong("seal_errors"), s.optLong("device_read_errors"), s.optBoolean("device_gone"),
            s.optLong("device_write_drops"), s.optLong("redials_closed"), s.optLong("redials_call_silent"), s.optLong("redials_asked"),
            s.optLong("redials_silent"), s.optLong("dial_failures"), s.optString("dial_last"), s.optString("dead_why"),
            s.optLong("rejected"), s.optLong("rotation_failures"))
    }

    fun lockdownNow(): Boolean? = if (Build.VERSION.SDK_INT >= 29) isLockdownEnabled else if (descriptor != null) false else null

    fun alwaysOnNow(): Boolean? = if (Build.VERSION.SDK_INT >= 29) isAlwaysOn else null

    /** The app leaves the tunnel while an update installs (the update guard's cooldown). */
    fun rebuildForUpdate() {
        if (descriptor == null || !descriptorInside) return
        Log.i(TAG, "ставится обновление — приложение мимо туннеля")
        rebuildOnSameWay("установщик открыт")
        scope.launch { watchUpdaterTooLong(this@ZalneRenVpnService) }
    }

    /** After the update guard: the app comes back inside the tunnel. */
    fun returnInsideAfterGuard() {
        if (descriptor == null || descriptorInside) return
        Log.i(TAG, "пауза обновления кончилась — приложение снова в туннеле")
        rebuildOnSameWay("обновление позади")
    }

    private fun rebuildOnSameWay(why: String) {
        val config = ladderConfig ?: lastConfig ?: return
        if (state == "connected" || state == "connecting") {
            startTunnel(config, true, reason = why, keepAttempt = true)
        }
    }

    /** The held descriptor goes (the leak guard was switched off). */
    fun releaseHold(reason: String) {
        if (!holding) return
        Log.i(TAG, "отпускаю туннель: $reason")
        holding = false
        closeDescriptor()
    }

    // ---- ways ----

    /** The ladder of a config: its "ways", or the config itself as its only way. */
    fun waysFrom(src: String): List<String> {
        val c = JSONObject(src)
        val list = c.optJSONArray("ways") ?: return listOf(src)
        return (0 until list.length()).map { list.optString(it) }.filter { it.isNotEmpty() }
    }

    fun obfuscationOf(way: String?): String = way?.let { wayParam(it, "mode") }?.takeIf { it.isNotEmpty() } ?: "none"

    fun modeName(mode: String): String = TransportCatalog.LABELS[mode] as String? ?: mode

    fun wayName(way: String): String = modeName(obfuscationOf(way)) + (wayParam(way, "relay")?.takeIf { it.isNotEmpty() }?.let { " ($it)" } ?: "")

    /** The "provider:room" of a call room way; "" for any other way. */
    fun roomKey(way: String?): String =
        if (way == null || obfuscationOf(way) !in NetworkModes.callModes) "" else wayParam(way, "room").orEmpty()

    /** A direct TCP try of a way's endpoint (host:port) from outside the tunnel. */
    fun probeServer(endpoint: String): String {
        val host = endpoint.substringBeforeLast(':')
        val port = endpoint.substringAfterLast(':').toIntOrNull() ?: return "не разобрать"
        return try {
            Socket().use { socket ->
                protect(socket)
                socket.connect(InetSocketAddress(host, port), 3_000)
            }
            "открыт"
        } catch (e: java.net.SocketTimeoutException) {
            "молчит"
        } catch (e: Throwable) {
            "закрыт"
        }
    }

    // ---- apps ----

    fun appsChanged(tag: String) {
        appsJob?.cancel()
        appsJob = scope.launch { AppListRefresher(this@ZalneRenVpnService, tag).run() }
    }

    fun loadAppLists(): SplitConfig? = VpnCoroutine(this, null, 1).invokeSuspend(UnitValue.INSTANCE) as SplitConfig?

    fun rebuildForApps(config: String): Boolean {
        if (destroying || state != "connected") return false
        appsStale = false
        handler.post { startTunnel(config, true, reason = "список приложений изменился", keepAttempt = true) }
        return true
    }

    // ---- network ----

    private fun register() {
        if (registered || destroying) return
        registered = true
        val cm = getSystemService(ConnectivityManager::class.java)
        val w = NetworkWatcher(this)
        try {
            cm?.registerNetworkCallback(NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), w)
            watcher = w
        } catch (e: Throwable) {
            Log.w(TAG, "за сетью не следить", e)
        }
        listen(AppEventReceiver(this, 0), IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply { addDataScheme("package") }, true)
        listen(AppEventReceiver(this, 1), IntentFilter(ACTION_RETRY_ALARM), false)
        listen(AppEventReceiver(this, 2), IntentFilter(Intent.ACTION_SCREEN_OFF).apply { addAction(Intent.ACTION_SCREEN_ON) }, true)
        listen(AppEventReceiver(this, 3), IntentFilter(ACTION_SLEEP_WATCH), false)
    }

    private fun listen(receiver: AppEventReceiver, filter: IntentFilter, system: Boolean) {
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(receiver, filter, if (system) RECEIVER_EXPORTED else RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(receiver, filter)
            }
            receivers += receiver
        } catch (e: Throwable) {
            Log.w(TAG, "приёмник не встал", e)
        }
    }

    private fun unregister() {
        watcher?.let { w ->
            try {
                getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(w)
            } catch (e: Throwable) {
            }
        }
        watcher = null
        receivers.forEach {
            try {
                unregisterReceiver(it)
            } catch (e: Throwable) {
            }
        }
        receivers.clear()
        registered = false
    }

    /** A network appeared, validated or was lost: looked at now and once more when it settles. */
    fun carrierMaybeChanged(lost: Network?, validated: Network? = null) {
        val now = SystemClock.elapsedRealtime()
        val current = NetworkUtils.currentCarrier(this)
        val key = NetworkUtils.operatorKey(this)
        handler.post(CarrierChangeTask(this, now, lost, validated, current, key, 0))
        handler.postDelayed(CarrierChangeTask(this, now, lost, validated, current, key, 1), 3_000L)
    }

    private fun carrierNow(now: Long, lost: Network?, validated: Network?, current: Network?, key: String) {
        if (destroying) return
        sendInstallHintSafely(this)
        if (current == null) {
            Log.i(TAG, "сети нет" + (lost?.let { " (пропала $it)" } ?: ""))
            return
        }
        val transport = NetworkUtils.transportName(this)
        Thread {
            try {
                ZalneRenNative.INSTANCE.accountSetNetwork(transport, NetworkUtils.carrierName(this))
            } catch (e: Throwable) {
                Log.d(TAG, "ядру сеть не назвали", e)
            }
        }.start()
        if (validated == null && validatedCarrier() == null && !acceptUnvalidated) {
            val wired = transport == "ethernet"
            scope.launch { validateCarrier(this@ZalneRenVpnService, if (wired) 5_000L else 15_000L, wired) }
        }
        if (lost != null && lost == builtOnNetwork && state == "connected" && TunnelHelper.isWanted(this)) {
            // The network under the tunnel is gone: rebuilt at once on the config at hand.
            Log.i(TAG, "сеть под туннелем пропала — пересобираю на другой")
            builtOnNetwork = current
            handler.post(NetworkRebuildTask(pendingPrepare ?: CompletableFuture.completedFuture(null), this, attempt, null, lastConfig))
        }
        if (validated != null && state == "connected" && connectedObfuscation in NetworkModes.callModes) {
            // A checked network during calls: the direct ways may work now.
            handler.post(MoveRoomTask(this, attempt, ladderConfig, 4))
        }
    }

    private fun carrierSettled(now: Long, current: Network?, key: String) {
        if (destroying || current == null) return
        val facts = linkFacts()
        if (state == "connected" && connectedObfuscation in NetworkModes.callModes) {
            val warning = SharedUtils.buildNetworkWarning(facts)
            handler.post(VpnServiceTask(this, attempt, warning?.reason ?: "связь выправилась",
                (warning?.fps ?: 60).toString(), if (warning != null) 1 else 2))
        }
        if (state == "connected" && builtOn != null && key != builtOn && TunnelHelper.isWanted(this)) {
            Log.i(TAG, "туннель стоял на «$builtOn», теперь «$key» — пересобираю настройки")
            builtOn = key
            pendingPrepare = preparer.submit(MoveRoomTask(this, attempt, lastConfig, 1))
        }
    }

    private fun linkFacts(): LinkFacts = SelfUpdateUtils.getSignalInfo(this, whitelistSuspected())

    fun validatedCarrier(): Network? = TunnelHelper.findValidatedCellNetwork(this)

    fun whitelistSuspected(): Boolean = acceptUnvalidated || TunnelHelper.isUnvalidatedMobileOperator(this) || TunnelHelper.isLeakGuardNeeded(this)

    fun directDiesHere(): Boolean = TunnelHelper.isDirectDiesOperator(this)

    private fun operatorSet(key: String, change: (MutableSet<String>) -> Unit) {
        val prefs = getSharedPreferences("zalneren-tunnel", Context.MODE_PRIVATE)
        synchronized(this) {
            val set = HashSet(prefs.getStringSet(key, emptySet()) ?: emptySet())
            change(set)
            prefs.edit().putStringSet(key, set).apply()
        }
    }

    /** This carrier gave internet without ever being validated: remembered as a white list. */
    fun rememberUnvalidated() {
        val op = NetworkUtils.operatorKey(this)
        if (op.isNotEmpty()) operatorSet("unvalidated_operators") { it += op }
    }

    fun forgetUnvalidated() {
        val op = NetworkUtils.operatorKey(this)
        if (op.isNotEmpty()) operatorSet("unvalidated_operators") { it -= op }
    }

    fun forgetDirectDies() {
        val op = NetworkUtils.operatorKey(this)
        if (op.isNotEmpty()) operatorSet("direct_dies_operators") { set -> set.removeAll { it.substringBefore(':') == op } }
    }

    // ---- health and sleep ----

    fun holdAwake(tag: String, ms: Long): PowerManager.WakeLock? = try {
        getSystemService(PowerManager::class.java)?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZalneRen:$tag")?.apply {
            setReferenceCounted(false)
            acquire(ms)
        }
    } catch (e: Throwable) {
        null
    }

    fun letSleep(wake: PowerManager.WakeLock?) {
        try {
            if (wake != null && wake.isHeld) wake.release()
        } catch (e: Throwable) {
        }
    }

    fun probeGateway(ms: Int): Boolean = try {
        ZalneRenNative.INSTANCE.probeData(ms)
    } catch (e: Throwable) {
        false
    }

    fun wakeWait(way: String?): Int = SharedUtils.mobileTimeout(linkFacts(), if (obfuscationOf(way) in NetworkModes.callModes) 15_000L else 5_000L).toInt()

    fun dataWait(way: String?): Int = SharedUtils.mobileTimeout(linkFacts(), if (obfuscationOf(way) in NetworkModes.callModes) 20_000L else 8_000L).toInt()

    /** A quick second probe on a direct way; true when it too is silent, so waiting is pointless.
     * A call way answers slowly and is always waited for. */
    fun quickSecondProbe(way: String?): Boolean =
        obfuscationOf(way) !in NetworkModes.callModes && !probeGateway(1_500)

    /** The light revive: the core opens its connection to the server anew. */
    fun probeOrRevive(attempt: Long, full: Boolean): Boolean {
        if (attempt != this.attempt) return false
        val ok = try {
            ZalneRenNative.INSTANCE.reconnectTransport(if (full) 1 else 0) && probeGateway(dataWait(connectedWay))
        } catch (e: Throwable) {
            false
        }
        lastRevive = "оживление ${if (ok) "вышло" else "не вышло"} " + (System.currentTimeMillis() / 1000L)
        return ok
    }

    /** A call on 2G is left alone until LTE/3G comes back. */
    fun holdCallOn2G(attempt: Long, note: String): Boolean {
        if (attempt != this.attempt || obfuscationOf(connectedWay) !in NetworkModes.callModes) return false
        val facts = linkFacts()
        if (SharedUtils.getNetworkGeneration(facts.technologies) != unnamed.ConnectionSpeed.SLOW_2G) return false
        Log.i(TAG, "$note — звонок на 2G, жду LTE/3G")
        return true
    }

    /** The full heal: the ladder again from the way that worked. */
    fun heal(attempt: Long, silenceSec: Int, fresh: Boolean, note: String) {
        if (attempt != this.attempt || destroying) return
        Log.w(TAG, "лечу туннель: $note (рукопожатие ${silenceSec} с назад)")
        tell("heal", note)
        val config = ladderConfig ?: lastConfig ?: return
        handler.post {
            if (attempt != this.attempt || destroying) return@post
            startTunnel(config, true, freshConfig = fresh, reason = note, keepAttempt = true)
        }
    }

    fun kickAliveCheck(reason: String) = launchRevive(reason, false)

    fun onSleepWatch() {
        if (!launchRevive("проверка во сне", true)) armSleepWatch(false)
    }

    private fun launchRevive(reason: String, silent: Boolean): Boolean {
        if (destroying || state != "connected" || checking) return false
        checking = true
        val mine = attempt
        reviveJob = scope.launch(Dispatchers.IO) { tunnelRevive(this@ZalneRenVpnService, mine, reason, silent) }
        return true
    }

    fun sleepWatchLooked(ok: Boolean, note: String) {
        Log.i(TAG, "проверка во сне: $note")
        if (!ok) tell("sleep_watch", note)
        armSleepWatch(false)
    }

    fun sleepHealsInDark(mode: String): Int =
        if (mode in NetworkModes.callModes) sleepCallHealsInDark else sleepDirectHealsInDark

    private fun alarm(action: String): PendingIntent = PendingIntent.getBroadcast(this, action.hashCode(),
        Intent(action).setPackage(packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** The screen went off: the tunnel is looked at now and then on a timer while it is dark. */
    fun armSleepWatch(now: Boolean) {
        if (destroying || state != "connected") return
        val am = getSystemService(AlarmManager::class.java) ?: return
        val at = SystemClock.elapsedRealtime() + if (now) 60_000L else SLEEP_WATCH_EVERY_MS
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, alarm(ACTION_SLEEP_WATCH))
    }

    fun disarmSleepWatch() {
        getSystemService(AlarmManager::class.java)?.cancel(alarm(ACTION_SLEEP_WATCH))
    }

    // ---- retry ----

    /** Tries again later (self-revive), sooner each time the alarm or a kick wakes it. */
    fun scheduleRetry(reason: String) {
        if (destroying || !TunnelHelper.isWanted(this)) return
        retryStep++
        val delayMs = minOf(30_000L shl minOf(retryStep - 1, 5), 900_000L)
        Log.i(TAG, "самоподъём №$retryStep через ${delayMs / 1000} с: $reason")
        getSystemService(AlarmManager::class.java)?.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + delayMs, alarm(ACTION_RETRY_ALARM))
        val fallback = ladderConfig ?: lastConfig ?: ""
        retryJob?.cancel()
        retryJob = scope.launch(Dispatchers.IO) { selfRevive(delayMs, this@ZalneRenVpnService, reason, fallback) }
    }

    fun disarmRetryAlarm() {
        getSystemService(AlarmManager::class.java)?.cancel(alarm(ACTION_RETRY_ALARM))
    }

    /** The watchdog alarm, while the tunnel is wanted and the core has not refused it: it tells when
     * the system killed the VPN. */
    private fun armWatchdog() {
        getSystemService(AlarmManager::class.java)?.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + WATCHDOG_EVERY_MS, WATCHDOG_EVERY_MS, TunnelWatchdog.alarm(this))
    }

    private fun disarmWatchdog() {
        getSystemService(AlarmManager::class.java)?.cancel(TunnelWatchdog.alarm(this))
    }

    // ---- rooms ----

    /** The core's room for this attempt: (pressed, room way). Pressed when it offers another room
     * than the one in use (tag). */
    fun roomAdvice(tag: String): Pair<Boolean, String?>? = try {
        val reply = ZalneRenNative.INSTANCE.accountRequest("video_room", JSONObject().put("attempt", 0).toString())
        val room = reply?.let { JSONObject(it) }?.takeIf { it.optString("response") == "video_room" }
        if (room == null) null else {
            val key = CallRoomManager.roomKey(room)
            val relay = wayParam(connectedWay ?: "", "relay").orEmpty()
            Pair(key != tag, "mode=video&relay=$relay&room=$key")
        }
    } catch (e: Throwable) {
        Log.d(TAG, "совета о комнате не спросили", e)
        null
    }

    /** Moves the call into room (a room way): the ladder restarts with it first. */
    fun moveRoom(attempt: Long, directTag: String?, tunnelTag: String?, room: String): Boolean {
        if (attempt != this.attempt || destroying) return false
        val config = ladderConfig ?: return false
        Log.i(TAG, "комната ${tunnelTag ?: directTag ?: "?"} забита — перехожу в ${roomKey(room)}")
        val moved = try {
            val ways = waysFrom(config).map { if (obfuscationOf(it) in NetworkModes.callModes) room else it }
            withWaysFirst(JSONObject(config).put("ways", JSONArray(ways)).toString(), listOf(room))
        } catch (e: Throwable) {
            return false
        }
        handler.post(MoveRoomTask(this, attempt, moved, 0))
        return true
    }
}
