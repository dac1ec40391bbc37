/*
 * Joins call rooms through core runtimes and exposes each joined room as a SOCKS5 proxy on
 * 127.0.0.1. A room is a JSON object with provider, transport, room and key fields. connectRace
 * starts JoinTask threads that report JoinResult objects through a queue, and it publishes the
 * first successful Route into currentRuntime, currentSession and currentRoomId. pendingSessions
 * holds prepared sessions that activateSession can promote, and retiredRuntimes holds runtimes
 * waiting for stopRetired. sessionLock guards swaps of the current session and pendingLock guards
 * both maps. Most stops run on new threads; stopCurrentRoom is the exception and waits up to 3 s
 * on the current runtime.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.net.VpnService;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.NoWhenBranchMatchedException;
import kotlin.text.Charsets;

import mobile.Mobile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so the process has a single current session.
 */
public final class CallRoomManager {
    // Частота кадров VP8 для живых рантаймов.
    public static volatile int liveFps = 60;
    // Текущая активная сессия.
    public static volatile mobile.Runtime currentRuntime;
    /**
     * Proxy address and credentials of the current session; it is set and cleared together with
     * currentRuntime and currentRoomId.
     */
    public static volatile Route currentSession;

    // Ключ комнаты текущей сессии.
    public static volatile String currentRoomId = "";
    /**
     * Held by activateSession, connectRace, leaveRoom and disconnectAll. Where both locks are
     * taken, sessionLock comes first and pendingLock is taken inside it, through drainRuntimes or
     * the map removal.
     */
    public static final Object sessionLock = new Object();

    // Подготовленные, но ещё не ставшие текущими сессии. Ключ — [roomKey].
    public static final LinkedHashMap<String, PendingCall> pendingSessions = new LinkedHashMap<>();
    // Защищает pendingSessions и retiredRuntimes.
    public static final Object pendingLock = new Object();

    // Рантаймы, снятые с учёта, но ещё не остановленные. Ключ — [roomKey].
    public static final LinkedHashMap<String, mobile.Runtime> retiredRuntimes = new LinkedHashMap<>();

    // Поколение сессий: растёт при каждой смене или сбросе.
    public static final AtomicLong generation = new AtomicLong(0);
    /**
     * Supplies the per-session random SOCKS5 login and password bytes in openSession.
     */
    public static final SecureRandom secureRandom = new SecureRandom();

    /**
     * The entry is removed under pendingLock and the runtime is stopped on a new thread, so the
     * caller never waits on shutdown; an unknown key does nothing.
     */
    public static void stopRetired(String roomKey) {
        final mobile.Runtime runtime;
        synchronized (pendingLock) { runtime = retiredRuntimes.remove(roomKey); }
        if (runtime == null) return;
        new Thread(new RuntimeStopper(runtime, 2)).start();
    }

    /// Сколько мс пир подготовленной сессии молчит; -1, если сессии нет или ядро не ответило.
    public static long pendingPeerSilenceMillis(String roomKey) {
        // The runtime is looked up under pendingLock, but the core is queried after the lock is
        // released, so a slow core call never blocks the map. Any throwable maps to -1.
        try {
            mobile.Runtime runtime;
            synchronized (pendingLock) {
                final PendingCall pending = pendingSessions.get(roomKey);
                runtime = pending != null ? pending.runtime : null;
            }
            return runtime != null ? runtime.peerSilenceMillis() : -1L;
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /// Строка «провайдер:комната».
    public static String roomKey(JSONObject room) {
        // Missing fields come out as empty strings through optString; for example provider "x"
        // with room "42" gives "x:42".
        return room.optString("provider") + ":" + room.optString("room");
    }

    /// Этапы звонка из журнала ядра (GoLog) начиная с [sinceMs]: ICE, дорожка, кадры, вход, STUN.
    /// Пустая строка, если журнал не прочитался.
    public static String buildCallDiagnostics(long sinceMs) {
        try {
            // logcat -v time starts every line with the same "MM-dd HH:mm:ss.SSS" layout, so
            // comparing the first characters as strings keeps exactly the lines stamped at or
            // after sinceMs.
            final String stampPrefix = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date(sinceMs));
            final Process logcat =
                Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time", "-t", "600", "-s", "GoLog:I"});
            final List<String> lines;
            try (final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(logcat.getInputStream(), Charsets.UTF_8), 8192)) {
                lines = NetworkUtils.readLines(reader);
            }
            // The process is destroyed only after its output has been read fully.
            logcat.destroy();
            final List<String> mine = new ArrayList<>();
            for (final String line : lines) {
                // The length check skips lines too short to carry a full stamp before the
                // substring is taken.
                if (line.length() > stampPrefix.length()
                    && line.substring(0, stampPrefix.length()).compareTo(stampPrefix) >= 0) mine.add(line);
            }
            // Each flag is true if any line in the window contains the phrase.
            final boolean ice = mine.stream().anyMatch(l -> StringUtils.contains(l, "ICE connection state changed: connected", false));
            final boolean track = mine.stream().anyMatch(l -> StringUtils.contains(l, "remote video track", false));
            final boolean auth = mine.stream().anyMatch(l -> StringUtils.contains(l, "authenticated peer", false));
            final List<Integer> frameCounts = new ArrayList<>();
            for (final String l : mine) {
                // Numbers that fail to parse come back null from toIntOrNull and are skipped. For
                // example, lines with frames=12, frames=40 and frames=7 collect [12, 40, 7].
                final Matcher matcher = Pattern.compile("frames=(\\d+)").matcher(l);
                final Integer value = matcher.find() ? StringUtils.toIntOrNull(matcher.group(1)) : null;
                if (value != null) frameCounts.add(value);
            }
            // Берём наибольшее значение счётчика кадров, а не последнее увиденное.
            final Integer frames = (Integer) CollectionUtils.maxOrNull(frameCounts);
            final boolean stunSilent = mine.stream().anyMatch(l -> StringUtils.contains(l, "failed to get server reflexive address", false));
            // listOfNotNull drops the absent parts, giving for example "ICE да дорожка нет кадров
            // 40 вход нет" when STUN did not fail.
            return CollectionUtils.joinToString(
                CollectionUtils.listOfNotNull(new String[]{
                    "ICE " + (ice ? "да" : "нет"),
                    "дорожка " + (track ? "да" : "нет"),
                    frames != null ? "кадров " + frames : null,
                    "вход " + (auth ? "да" : "нет"),
                    stunSilent ? "STUN молчит" : null
                }),
                " ", null, null, null, 62
            );
        } catch (final Throwable cause) {
            // Any failure while running or reading logcat gives an empty string, which connectRace
            // leaves out of its failure message.
            Log.d("ZalneRenVideo", "этапы звонка из журнала не прочитались", cause);
            return "";
        }
    }

    /// Входит в комнату и поднимает на 127.0.0.1 SOCKS5 со случайными учётными данными.
    /// Возвращает маршрут к прокси или `null`, если прокси так и не начал принимать.
    public static Route openSession(mobile.Runtime runtime, Context context,
                                    JSONObject room, NetworkWarning options,
                                    long cycleProbeMillis,
                                    Long readyMillis, Integer vp8Fps,
                                    ResultTransformer onError) throws JSONException {
        // Свободный порт на localhost: занимаем и сразу отпускаем.
        Integer port;
        // Binding to port 0 lets the system pick a free port. Closing the socket releases it so
        // the runtime can bind it, and setReuseAddress allows rebinding right after the close.
        try (final ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            port = socket.getLocalPort();
        } catch (final Throwable ignored) {
            port = null;
        }
        // Without a port the proxy cannot be set up, so the join is aborted through
        // throwIllegalState.
        if (port == null) {
            ThrowHelper.throwIllegalState("нет свободного порта");
            return null;
        }
        // Every call draws 8 random bytes for the login and 16 for the password, formatted and
        // joined with no separator, so each session gets its own credentials.
        final byte[] loginBytes = new byte[8];
        secureRandom.nextBytes(loginBytes);
        final String login = CollectionUtils.joinToString(loginBytes, "", new TextFormatter(19));
        final byte[] passBytes = new byte[16];
        secureRandom.nextBytes(passBytes);
        final String pass = CollectionUtils.joinToString(passBytes, "", new TextFormatter(19));

        // Посредник DNS внутри процесса: переиспользуем живой, иначе поднимаем новый.
        DnsResolver dns;
        // DnsResolver.lock guards the static instance and the probe, configuration-key and
        // network-change fields used below.
        synchronized (DnsResolver.lock) {
            // cycleProbeMillis is the caller's snapshot of lastProbeMillis (connectRace takes it
            // as dnsEpoch). If a probe happened since, this join gets no in-process relay and
            // falls back to the network resolver.
            if (cycleProbeMillis != DnsResolver.lastProbeMillis) {
                Log.i("ZalneRenVideo", "посредник DNS звонка не поднят: вход начат до снятия");
                dns = null;
            } else {
                final Network network = NetworkUtils.currentCarrier(context);
                List servers = CollectionUtils.sortedWith(NetworkUtils.dnsServers(context), new AddressOrder(1));
                // The fallback list applies only when a network is known but reported no
                // resolvers. No network and no servers leaves dns null.
                if (servers.isEmpty() && network != null) {
                    servers = DnsResolver.fallbackServers;
                    Log.w("ZalneRenVideo", "сеть не сообщила резолверов — звонку запасные "
                        .concat(CollectionUtils.joinToString(servers, ",", null, null, new TextFormatter(4), 30)));
                }
                if (servers.isEmpty()) {
                    dns = null;
                } else {
                    // Network plus sorted server list; a different key means the resolver setup
                    // changed.
                    final String configKey = network + "|"
                        + CollectionUtils.joinToString(servers, ",", null, null, new TextFormatter(5), 30);
                    dns = DnsResolver.instance;
                    // A live, enabled relay is reused. Only its configuration is replaced when the
                    // key differs, and lastFailureMillis is cleared to 0 with it.
                    if (dns != null && dns.enabled) {
                        if (!configKey.equals(DnsResolver.lastSsid)) {
                            dns.resolverConfig = new BridgeCall(servers, network, 3, false);
                            dns.lastFailureMillis = 0L;
                            DnsResolver.lastSsid = configKey;
                            Log.i("ZalneRenVideo", "посредник DNS звонка: резолверы теперь "
                                .concat(CollectionUtils.joinToString(servers, ",", null, null, new TextFormatter(6), 30)));
                        }
                    } else {
                        // A disabled or missing relay is replaced; the old one is disabled and its
                        // executor shut down before the new one becomes the instance.
                        final DnsResolver previous = DnsResolver.instance;
                        if (previous != null) {
                            previous.enabled = false;
                            previous.executor.shutdown();
                        }
                        // The relay's cache is persisted in the private preferences file
                        // "zalneren_call_dns".
                        final SharedPreferences prefs = context.getSharedPreferences("zalneren_call_dns", Context.MODE_PRIVATE);
                        final DnsCache cache = new DnsCache(new PrefsReader(prefs, 0), new PrefsWriter(prefs, 0));
                        dns = new DnsResolver(servers, network, cache);
                        // When the key matches lastNetworkName, the new relay inherits
                        // lastNetworkChangeMillis as its lastFailureMillis.
                        if (configKey.equals(DnsResolver.lastNetworkName)) {
                            dns.lastFailureMillis = DnsResolver.lastNetworkChangeMillis;
                        }
                        DnsResolver.instance = dns;
                        DnsResolver.lastSsid = configKey;
                        Log.i("ZalneRenVideo", "посредник DNS звонка (внутри процесса): резолверы "
                            + CollectionUtils.joinToString(servers, ",", null, null, new TextFormatter(7), 30));
                    }
                }
            }
        }

        // Без посредника берём резолвер сети: сначала IPv4, иначе первый попавшийся.
        String networkDns = null;
        // Only reached without a relay. The first non-IPv6 resolver is taken, and if there is none
        // the first resolver of any kind.
        if (dns == null) {
            try {
                final List servers = NetworkUtils.dnsServers(context);
                InetAddress address = null;
                for (final Object candidate : servers) {
                    if (!(candidate instanceof Inet6Address)) {
                        address = (InetAddress) candidate;
                        break;
                    }
                }
                if (address == null) address = (InetAddress) CollectionUtils.firstOrNull(servers);
                final String hostAddress;
                if (address != null && (hostAddress = address.getHostAddress()) != null) {
                    networkDns = address instanceof Inet6Address
                        ? "[" + StringUtils.substringBefore(hostAddress, '%') + "]:53"
                        : hostAddress + ":53";
                } else {
                    // A fixed address is used when the network reported no usable resolver; the
                    // system property zalneren.call.dns puts another one in its place.
                    networkDns = System.getProperty("zalneren.call.dns", "77.88.8.8:53");
                }
            } catch (final Throwable cause) {
                // On failure networkDns stays null, so neither DNS setter is called and the
                // runtime keeps its own default.
                Log.w("ZalneRenVideo", "резолвер сети не узнали", cause);
                networkDns = null;
            }
        }

        // Used only for the log lines: the relay's server list, the network resolver address, or
        // null for the default.
        final String dnsHint = (dns != null) ? "посредник внутри процесса (резолверы "
            + CollectionUtils.joinToString((List) dns.resolverConfig.servers, ",", null, null, new TextFormatter(2), 30) + ")"
            : networkDns;
        Log.i("ZalneRenVideo",
            "вхожу в комнату " + room.optString("provider")
                + ", резолвер " + (dnsHint != null ? dnsHint : "по умолчанию"));
        // getString throws JSONException when provider, transport, room or key is missing, and
        // that exception leaves openSession.
        runtime.setProvider(room.getString("provider"));
        runtime.setTransport(room.getString("transport"));
        runtime.setRoom(room.getString("room"));
        runtime.setKey(room.getString("key"));
        // At most one DNS setter runs, and the relay takes precedence over a plain address.
        if (dns != null) runtime.setDNSExchanger(dns);
        else if (networkDns != null) runtime.setDNS(networkDns);
        runtime.setSocksListenHost("127.0.0.1");
        runtime.setSocksPort(port);
        runtime.setSocksCredentials(login, pass);
        // The device ID file lives in the app's private files directory under the name
        // "olcrtc-device".
        runtime.setDeviceIDPath(new File(context.getFilesDir(), "olcrtc-device").getAbsolutePath());
        runtime.setProtector(new ProtectorAdapter(3, onError));
        // Frame rates apply only to the "vp8channel" transport. The value is vp8Fps, else
        // options.fps, else 60; for example vp8Fps null with options.fps 15 gives 15.
        if (SelfUpdateUtils.areEqual(room.optString("transport"), "vp8channel")) {
            final int vp8FrameRate = vp8Fps != null ? vp8Fps
                : (options != null ? options.fps : 60);
            // If the core rejects the option, the failure is logged and the join goes ahead with
            // the core's default rate.
            try {
                runtime.setVP8Options((long) vp8FrameRate, 64L);
                Log.i("ZalneRenVideo",
                    "кадров при входе " + vp8FrameRate
                        + "/с" + (options != null ? " — тонкий канал ("
                        + options.reason + ")" : ""));
            } catch (final Throwable cause) {
                Log.w("ZalneRenVideo", "кадры звонка не заданы — входим с умолчанием: "
                    + cause.getMessage());
            }
        }
        final long tApi = System.currentTimeMillis();
        runtime.start();
        // The readiness wait uses readyMillis when given, else 50 000 ms when options (a thin
        // channel) is present, else 20 000 ms.
        runtime.waitReady(readyMillis != null ? readyMillis : (options != null ? 50000L : 20000L));
        Log.i("ZalneRenVideo",
            "в комнате за " + (System.currentTimeMillis() - tApi)
                + " мс, SOCKS5 127.0.0.1:" + port + ", резолвер "
                + (dnsHint != null ? dnsHint : "по умолчанию"));
        // Проверяем, что прокси реально принимает соединения, а не просто занял порт.
        boolean socksUp = false;
        int attempt = 0;
        // Probes for up to 5 s. Each attempt is a TCP connect with a 300 ms timeout, followed by a
        // 100 ms pause when it fails.
        for (final long stop = System.currentTimeMillis() + 5000L; System.currentTimeMillis() < stop; ) {
            attempt++;
            boolean accepted;
            try (final Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 300);
                accepted = true;
            } catch (final Throwable ignored) {
                accepted = false;
            }
            if (accepted) {
                socksUp = true;
                Log.i("ZalneRenVideo", "SOCKS5 на " + port + " принимает (попытка " + attempt + ")");
                break;
            }
            // An interrupt restores the interrupt flag and stops probing, which leads to the
            // failure path below.
            try { Thread.sleep(100); } catch (final InterruptedException ignored1) { Thread.currentThread().interrupt(); break; }
        }
        // A runtime whose proxy never accepts is stopped here, so it does not outlive a null
        // result.
        if (!socksUp) {
            Log.w("ZalneRenVideo", "SOCKS5 на " + port + " так и не начал принимать");
            stopRuntime(runtime);
            return null;
        }
        return new Route("127.0.0.1:" + port, login, pass);
    }

    /// Счётчики кадров пира текущей сессии (три числа от ядра) или `null`.
    public static FrameStamp peerFrameStats() {
        // The core must report exactly three space-separated integers; for example "10 20 30"
        // gives FrameStamp(10, 20, 30). Any other count, a parse error or a throwing core gives
        // null.
        try {
            // The volatile is read once, so a concurrent reset cannot swap the runtime between the
            // null check and the call.
            final mobile.Runtime runtime = currentRuntime;
            if (runtime != null) {
                final String counts = runtime.peerFrameCounts();
                if (counts != null) {
                    final String trimmed = StringUtils.trim(counts).toString();
                    final List parts = StringUtils.split(trimmed, new char[]{' '}, 6);
                    if (parts.size() == 3) {
                        return new FrameStamp(Long.parseLong((String) parts.get(0)),
                            Long.parseLong((String) parts.get(1)), Long.parseLong((String) parts.get(2)));
                    }
                }
            }
        } catch (final Throwable ignored) {}
        return null;
    }

    /// Сколько мс молчит пир текущей сессии; -1, если сессии нет или ядро не ответило.
    public static long currentPeerSilenceMillis() {
        // Same pattern as peerFrameStats: one volatile read, and any throwable maps to -1.
        try {
            final mobile.Runtime runtime = currentRuntime;
            if (runtime != null) return runtime.peerSilenceMillis();
        } catch (final Throwable ignored) {}
        return -1L;
    }

    /// Делает подготовленную сессию [roomKey] текущей; прежний рантайм останавливается в фоне.
    public static Route activateSession(final String roomKey) {
        // Under sessionLock the pending entry is removed and the three current fields are swapped
        // together. An unknown key returns null and leaves the current session untouched.
        synchronized (sessionLock) {
            final PendingCall pending;
            synchronized (pendingLock) { pending = pendingSessions.remove(roomKey); }
            if (pending != null) {
                final mobile.Runtime previous = currentRuntime;
                currentRuntime = pending.runtime;
                currentSession = pending.route;
                currentRoomId = roomKey;
                generation.incrementAndGet();
                // The replaced runtime is stopped on a new thread only after the swap, so the
                // caller never waits on its shutdown.
                if (previous != null) new Thread(new RuntimeStopper(previous, 3)).start();
                return pending.route;
            }
        }
        return null;
    }

    /// Гонка входа в комнаты по списку: несколько попыток параллельно (одна, если заданы
    /// [options], иначе до трёх), новая попытка при уже идущих — не раньше чем через 5 с
    /// после предыдущей. Первая удачная становится текущей сессией, остальные рантаймы
    /// останавливаются в фоне.
    public static ConnectedRoute connectRace(final VpnService service, final ArrayList<JSONObject> rooms,
                                             final CancelCheck cancelled, final NetworkWarning options,
                                             final ConnectionGate gate, final RoomEntryStep listener) {
        // Any throwable, including InterruptedException from the queue poll, is rethrown unchanged
        // through rethrow.
        try {
            synchronized (sessionLock) {
                // The previous session, pending sessions and retired runtimes are torn down before
                // any new join starts.
                stopCurrentRoom();
                generation.incrementAndGet();
                final long dnsEpoch;
                final int wanted;
                synchronized (DnsResolver.lock) {
                    // dnsEpoch is handed to every JoinTask, so every attempt compares against the
                    // same probe time.
                    dnsEpoch = DnsResolver.lastProbeMillis;
                    wanted = options != null ? 1 : 3;
                }
                final int parallel = MathUtils.clamp(wanted, 1, 3);
                final LinkedBlockingQueue<JoinResult> results = new LinkedBlockingQueue<>();
                // inFlight maps room index to the runtime of a join still running, and startedAt
                // records each start time for the diagnostics.
                final LinkedHashMap<Integer, mobile.Runtime> inFlight = new LinkedHashMap<>();
                final HashMap<Integer, Long> startedAt = new HashMap<>();
                // Попытки, шедшие одновременно с другими: журнал у них общий, этапы не разобрать.
                final HashSet<Integer> overlapped = new HashSet<>();
                long lastStart = 0L;
                ConnectedRoute connected = null;
                int next = 0;
                try {
                    // The loop ends when a route is won, when cancelled reports true, or at the
                    // break below.
                    while (connected == null && !(Boolean) cancelled.isCancelled()) {
                        long now = System.currentTimeMillis();
                        boolean canStart = next < rooms.size() && inFlight.size() < parallel;
                        boolean waitGate = false;
                        if (canStart && gate != null) {
                            final String provider = rooms.get(next).optString("provider");
                            // Gate ordinal 0 lets the room start. Ordinal 1 holds starts and polls
                            // every 200 ms. Ordinal 2 skips the room with a log line. Any other
                            // ordinal throws.
                            final int ordinal = gate.decide(next, provider).ordinal();
                            if (ordinal != 0) {
                                if (ordinal != 1) {
                                    if (ordinal != 2) {
                                        throw new NoWhenBranchMatchedException();
                                    }
                                    final int number = next + 1;
                                    Log.i("ZalneRenVideo",
                                        "комната " + number + " гонки ("
                                            + rooms.get(next).optString("provider")
                                            + ") пропущена: API ВК не отвечает");
                                    next = number;
                                    continue;
                                }
                                canStart = false;
                                waitGate = true;
                            }
                        }
                        // A start needs either no running join or 5 s since the last start. With
                        // parallel 3, room 0 starts at 0 ms, room 1 no earlier than 5000 ms and
                        // room 2 no earlier than 10000 ms.
                        if (canStart && (inFlight.isEmpty() || now - lastStart >= 5000L)) {
                            // Both the new attempt and the running ones are marked, since their
                            // log lines interleave.
                            if (!inFlight.isEmpty()) {
                                overlapped.add(next);
                                overlapped.addAll(inFlight.keySet());
                            }
                            startedAt.put(next, now);
                            final JSONObject room = rooms.get(next);
                            final long joinStart = System.currentTimeMillis();
                            // Each attempt gets a fresh runtime, which is kept in inFlight so that
                            // a losing or leftover attempt can be stopped.
                            final mobile.Runtime runtime = Mobile.new_();
                            new Thread(new JoinTask(runtime, service, room, options, dnsEpoch, next, joinStart, results)).start();
                            inFlight.put(next, runtime);
                            next++;
                            lastStart = now;
                            continue;
                        }
                        // Reached with nothing running and no gate hold only after every room has
                        // been started and has finished, so the race is lost.
                        if (inFlight.isEmpty() && !waitGate) {
                            break;
                        }
                        // When only the 5 s spacing blocks a start, the wait lasts until the
                        // spacing ends, clamped to 1–1000 ms; for example 3200 ms since the last
                        // start gives min(1800, 1000) = 1000.
                        final JoinResult result = results.poll(waitGate ? 200L
                            : canStart ? MathUtils.clamp(5000L - (now - lastStart), 1L, 1000L) : 1000L, TimeUnit.MILLISECONDS);
                        if (result != null) {
                            // Removing the entry first keeps a winner out of the leftovers stopped
                            // in the finally block.
                            final mobile.Runtime runtime = inFlight.remove(result.index);
                            if (runtime != null) {
                                // Only failures are reported to the gate, with the room's provider
                                // and the failure.
                                if (result.route == null && gate != null) {
                                    gate.onError(rooms.get(result.index).optString("provider"), result.failure);
                                }
                                // The winner is published while sessionLock is still held, and
                                // liveFps is reset to the join's rate. A non-null connected ends
                                // the loop.
                                if (result.route != null) {
                                    currentRuntime = runtime;
                                    currentSession = result.route;
                                    currentRoomId = roomKey(rooms.get(result.index));
                                    liveFps = options != null ? options.fps : 60;
                                    connected = new ConnectedRoute(result.index, result.route);
                                    continue;
                                }
                                final String diagnostics;
                                // Overlapped attempts get no log diagnostics because their lines
                                // cannot be told apart. Otherwise the window starts at the
                                // attempt's start time, or at now if none was recorded.
                                if (overlapped.contains(result.index)) {
                                    diagnostics = "";
                                } else {
                                    final Long started = startedAt.get(result.index);
                                    if (started != null) now = started;
                                    diagnostics = buildCallDiagnostics(now);
                                }
                                final ArrayList<String> parts = new ArrayList<>();
                                // Empty parts are dropped, so the message is the error, the
                                // diagnostics, or both joined by ", ".
                                for (final Object part : CollectionUtils.listOf(new String[]{result.error, diagnostics})) {
                                    if (((String) part).length() > 0) parts.add((String) part);
                                }
                                listener.onRoomEntryFailed(result.index, CollectionUtils.joinToString(parts, ", ", null, null, null, 62), result.detail);
                            }
                        }
                    }
                } finally {
                    // Leftover runtimes are stopped on a background thread, whether the race was won,
                    // cancelled or broken off by an interrupt or error, so this call does not wait on
                    // their shutdown.
                    final Collection leftovers = CollectionUtils.toList(inFlight.values());
                    // Only losing or unfinished attempts remain in inFlight here.
                    if (!leftovers.isEmpty()) {
                        new Thread(new RuntimeBatchStopper(8, leftovers)).start();
                    }
                    // Without a winner the DNS call is closed as well.
                    if (connected == null) {
                        VpnSessionGuard.closeDnsCall();
                    }
                }
                // Null means the race was cancelled or every room failed.
                return connected;
            }
        } catch (final Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /// Короткое человекочитаемое описание ошибки входа в комнату.
    public static String describeError(final Throwable e) {
        String m = e.getMessage();
        // A null message counts as empty; with no tag and no detail the result is "".
        if (m == null) m = "";

        String tag = "";
        if (StringUtils.contains(m, "readiness timed out", false)) return "срок вышел";
        // Keeps the last "status NNN" code and the first "error" value. For example '… status 403
        // {"error":"denied"}' gives "API ответил отказом 403 denied", and absent parts are left
        // out.
        if (StringUtils.contains(m, "status:", false)) {
            // Берём последний код статуса в сообщении и первый код ошибки из тела ответа.
            final Matcher statusMatcher = Pattern.compile("status (\\d{3})").matcher(m);
            String status = null;
            while (statusMatcher.find()) status = statusMatcher.group(1);
            final Matcher codeMatcher = Pattern.compile("\"error\"\\s*:\\s*\"([A-Za-z]{1,40})\"").matcher(m);
            final String code = codeMatcher.find() ? codeMatcher.group(1) : null;
            return CollectionUtils.joinToString(CollectionUtils.listOfNotNull(new String[]{"API ответил отказом", status, code}), " ", null, null, null, 62);
        }

        // Из текста ядра убираем адреса: URL и адреса сокетов заменяем многоточием.
        final String withoutUrls = Pattern.compile("\"https?://[^\"]*\"")
            .matcher(StringUtils.substringAfter(m, "open engine session: ")).replaceAll("…");
        final String endpoint = Pattern.compile("\\b(udp|tcp)(4|6)? [^ >]+->")
            .matcher(withoutUrls).replaceAll("$1$2 …->");
        String detail = StringUtils.trim(endpoint).toString();
        // Text longer than 120 characters keeps its last 120 with a leading "…".
        if (detail.length() > 120) detail = "…".concat(StringUtils.takeLast(120, detail));

        // Tags are checked in order and the first match wins. The "dial tcp" tag also needs "i/o
        // timeout" in the message.
        if (StringUtils.contains(m, "status:", false)) tag = "API ответил отказом";
        else if (StringUtils.contains(m, "no such host", false)) tag = "адрес не найден (DNS)";
        else if (StringUtils.contains(m, "lookup ", false)) tag = "DNS не ответил";
        else if (StringUtils.contains(m, "network is unreachable", false)) tag = "сеть недоступна";
        else if (StringUtils.contains(m, "dial tcp", false) && StringUtils.contains(m, "i/o timeout", false)) tag = "нет ответа на соединение";
        else if (StringUtils.contains(m, "connection refused", false)) tag = "в соединении отказано";
        else if (StringUtils.contains(m, "connection reset", false)) tag = "соединение сброшено";
        else if (StringUtils.contains(m, "TLS handshake timeout", false)) tag = "TLS не прошёл";
        else if (StringUtils.contains(m, "timeout awaiting response headers", false)) tag = "API не ответил";
        else if (StringUtils.contains(m, "not replayable", false)) tag = "сеть (подробности потеряны)";

        // Empty parts are dropped and the rest joined by ": ", for example "сеть недоступна: dial
        // udp4 …->: network is unreachable".
        final ArrayList<String> parts = new ArrayList<>();
        for (final Object part : CollectionUtils.listOf(new String[]{tag, detail})) {
            if (((String) part).length() > 0) parts.add((String) part);
        }
        return CollectionUtils.joinToString(parts, ": ", null, null, null, 62);
    }

    /// «комната <провайдер> <комната>» или пустая строка, если комната не задана.
    public static String roomLabel(JSONObject p) {
        // An empty "room" value gives an empty label regardless of the provider.
        final var room = p.optString("room");
        return room.length() == 0 ? "" : "комната " + p.optString("provider") + " " + room;
    }

    /// Меняет частоту кадров VP8 у всех живых рантаймов без переподключения; при [track]
    /// запоминает её как текущую. Возвращает, скольким рантаймам частота применилась.
    public static int setLiveFps(final int fps, final boolean track) {
        // With track false, only the running runtimes change, and later joins keep the stored
        // rate.
        if (track) liveFps = fps;
        final var live = new ArrayList<mobile.Runtime>();
        if (currentRuntime != null) live.add(currentRuntime);
        // currentRuntime is read outside pendingLock, while pending and retired runtimes are
        // collected under it.
        synchronized (pendingLock) {
            for (final var p : pendingSessions.values()) live.add(p.runtime);
            live.addAll(retiredRuntimes.values());
        }
        int n = 0;
        for (final var rt : live) {
            // A runtime that throws is skipped and not counted; for example one current and two
            // pending runtimes, one of them failing, return 2.
            try { rt.setLiveVP8FPS((long) fps); n++; } catch (final Throwable ignored) {}
        }
        return n;
    }

    /**
     * Holds sessionLock so the teardown cannot interleave with a race or an activation.
     */
    public static void leaveRoom() {
        synchronized (sessionLock) {
            stopCurrentRoom();
        }
    }

    /**
     * The entry is removed under pendingLock and handed with its key to a background task; an
     * unknown key does nothing.
     */
    public static void stopPending(final String roomKey) {
        final PendingCall pending;
        synchronized (pendingLock) { pending = pendingSessions.remove(roomKey); }
        if (pending == null) return;
        new Thread(new BackgroundTask2(7, pending, roomKey)).start();
    }

    /// Сбрасывает текущую сессию и все подготовленные; рантаймы останавливаются в фоне.
    public static void disconnectAll() {
        // The current fields and the maps are snapshotted and cleared under sessionLock. Stopping
        // happens afterwards on a new thread, so the lock is held only briefly.
        final mobile.Runtime endpoint; final List<mobile.Runtime> drained;
        synchronized (sessionLock) {
            endpoint = currentRuntime;
            currentRuntime = null; currentSession = null; currentRoomId = ""; generation.incrementAndGet();
            VpnSessionGuard.closeDnsCall();
            drained = drainRuntimes();
        }
        // With nothing to stop, no thread is started.
        if (endpoint == null && drained.isEmpty()) return;
        new Thread(new BackgroundTask2(6, drained, endpoint)).start();
    }

    /// Останавливает текущую сессию синхронно, подготовленные — в фоне.
    public static void stopCurrentRoom() {
        // Takes no lock of its own; leaveRoom and connectRace call it while holding sessionLock.
        generation.incrementAndGet(); VpnSessionGuard.closeDnsCall();
        final List<mobile.Runtime> drained = drainRuntimes();
        if (!drained.isEmpty()) new Thread(new RuntimeBatchStopper(7, drained)).start();
        // The fields are cleared before the blocking stop, so readers such as peerFrameStats see
        // no session while the runtime shuts down.
        currentSession = null; currentRoomId = "";
        final mobile.Runtime endpoint = currentRuntime;
        if (endpoint == null) return;
        currentRuntime = null;
        try {
            // Waits up to 3000 ms; a timeout or error is only logged, and the session stays
            // cleared.
            endpoint.stop(3_000L);
            Log.i("ZalneRenVideo", "из комнаты вышли");
        }
        catch (final Throwable cause) {
            Log.w("ZalneRenVideo", "выход из комнаты не дождались: " + cause.getMessage());
        }
    }

    /**
     * Errors from stopping are swallowed; openSession uses this when the proxy never accepts.
     */
    public static void stopRuntime(final mobile.Runtime runtime) {
        try { runtime.stop(3_000L); }
        catch (final Throwable ignored) {}
    }

    /// Забирает и очищает рантаймы подготовленных и снятых с учёта сессий.
    public static ArrayList<mobile.Runtime> drainRuntimes() {
        // Collecting and clearing happen together under pendingLock, so each runtime is handed to
        // exactly one caller, which then owns stopping it.
        synchronized (pendingLock) {
            final var out = new ArrayList<mobile.Runtime>();
            for (final var p : pendingSessions.values()) out.add(p.runtime);
            out.addAll(retiredRuntimes.values());
            pendingSessions.clear();
            retiredRuntimes.clear();
            return out;
        }
    }

    /// Пробрасывает проверяемое исключение, не объявляя его.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is. The
        // RuntimeException return type lets callers write "throw rethrow(t)".
        throw (T) thrown;
    }

}
