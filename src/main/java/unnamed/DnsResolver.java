/*
 * Answers raw DNS query packets by forwarding them over UDP to the configured resolvers, and falls
 * back to a domain cache when none of them answers. exchange wraps handleQuery, which caps
 * concurrency, parses the question, checks the name's wire format and then calls queryUpstream. An
 * upstream answer to an A question is stored in the cache; if upstream gives nothing,
 * resolveFromCache builds a reply from entries up to 14 days old. queryUpstream sends the query to
 * every server at once, collects replies through a queue filled by ReplyReceiver tasks on a thread
 * pool, and records its last failure to shorten the next wait.
 */
package unnamed;

import android.net.Network;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;

import mobile.DNSExchanger;

public final class DnsResolver implements DNSExchanger {

    public static DnsResolver instance;
    public static final byte[] emptyBytes = new byte[0];
    public static final InetAddress wildcardAddress;
    public static final ArrayList fallbackServers;
    public static final Object lock;

    /**
     * Checked both before and after taking a permit in handleQuery; while it is false every query
     * gets null, which exchange turns into an empty reply.
     */
    public volatile boolean enabled;
    /**
     * Set to 0 after an upstream answer and to the current time after a failed attempt; a failure
     * less than 30 s old cuts the next upstream wait from 2500 to 700 ms.
     */
    public volatile long lastFailureMillis;
    public final ThreadPoolExecutor executor;
    /**
     * Sixteen permits taken without blocking; a seventeenth concurrent query is dropped rather
     * than queued.
     */
    public final Semaphore concurrencyLimit;
    /**
     * Holds the server list and the network; queryUpstream reads it once per query, so both values
     * come from the same config even if it is replaced in the meantime.
     */
    public volatile BridgeCall resolverConfig;
    public final DnsCache cache;
    public static long lastProbeMillis;
    public static long lastNetworkChangeMillis;
    public static String lastSsid;
    public static String lastNetworkName;

    static {
        try {
            // The wildcard's bytes are empty here, which no address has: then there is none, and
            // an answer that needs it fails instead of the whole class.
            InetAddress wildcard;
            try { wildcard = InetAddress.getByAddress(new byte[]{}); } catch (UnknownHostException e) { wildcard = null; }
            wildcardAddress = wildcard;
            Iterable rawFallbacks = (Iterable) CollectionUtils.listOf(new byte[][]{});
            ArrayList fallbacks = new ArrayList(IterableUtils.sizeOrDefault(rawFallbacks));
            Iterator iter = rawFallbacks.iterator();
            while (iter.hasNext()) {
                fallbacks.add(InetAddress.getByAddress((byte[]) iter.next()));
            }
            fallbackServers = fallbacks;
            lock = new Object();
            lastSsid = "";
            lastNetworkName = "";
        } catch (UnknownHostException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public DnsResolver(List servers, Network network, DnsCache cache) {
        this.cache = cache;
        this.resolverConfig = new BridgeCall(servers, network, 3, false);
        this.enabled = true;
        this.concurrencyLimit = new Semaphore(16);
        SynchronousQueue queue = new SynchronousQueue();
        // No core threads and a SynchronousQueue mean each task gets its own thread, up to 64, and
        // idle threads end after 30 s. With 64 tasks already running, execute rejects the next
        // one.
        ThreadPoolExecutor bgExecutor = new ThreadPoolExecutor(0, 64, 30L, TimeUnit.SECONDS, queue, new DnsThreadFactory());

        this.executor = bgExecutor;
    }

    public final byte[] handleQuery(byte[] dnsQuery) throws InterruptedException {
        if (!this.enabled) {
            return null;
        }
        if (!this.concurrencyLimit.tryAcquire()) {
            Log.d("ZalneRenVideo", "вопрос звонка отброшен: разом уже 16");
            return null;
        }
        try {
            // Rechecked after acquiring a permit, so a disable that races with tryAcquire still
            // takes effect; returns from here go through finally and release the permit.
            if (!this.enabled) {
                return null;
            }
            DnsQuestion parsed = NetworkUtils.parseQuestion(dnsQuery);
            if (parsed == null) {
                return null;
            }
            String domain = parsed.name;
            if (domain.equals("api.vk.me") && VpnSessionGuard.isVkDeadForced()) {
                // Answered locally without asking upstream: an A question gets the wildcard
                // address with TTL 30, and any other type gets an empty answer with TTL 0.
                return NetworkUtils.buildAnswer(dnsQuery, parsed.type == 1 ? SharedUtils.singletonListOf(wildcardAddress.getAddress()) : CollectionsKt.emptyList(), parsed.type == 1 ? 30 : 0);
            }
            boolean needsExternalResolution = false;
            boolean isValidDomain;

            // Проверка формата домена
            if (dnsQuery.length < 12) {
                isValidDomain = false;
            } else {
                // Offset 12 is the first byte after the fixed DNS header, where the question name
                // begins; shorter packets were rejected just above.
                int pos = 12;

                // Разбор меток имени в DNS-формате
                labels:
                while (true) {
                    if (pos >= dnsQuery.length) {
                        isValidDomain = false;
                        break;
                    }

                    // Each label is a length byte followed by that many characters, and a zero
                    // byte ends the name.
                    int labelLen = dnsQuery[pos] & 0xFF;

                    if (labelLen == 0) {
                        if (pos > 12) {
                            // The name length counts every byte from offset 12 through the zero
                            // terminator. For "a.b" encoded as 1 a 1 b 0 at offsets 12 to 16,
                            // nameLen is 5. The pos > 12 check rejects the bare root name.
                            int nameLen = pos - 11;
                            if (nameLen <= 255) {
                                isValidDomain = true;
                            } else {
                                isValidDomain = false;
                            }
                        } else {
                            isValidDomain = false;
                        }
                        break;
                    }

                    // Values above 63 are not plain label lengths in the DNS format (0xC0 and up,
                    // for instance, mark compression pointers), so the name fails.
                    if (labelLen > 63) {
                        isValidDomain = false;
                        break;
                    }

                    int labelEnd = pos + 1 + labelLen;

                    if (labelEnd > dnsQuery.length) {
                        isValidDomain = false;
                        break;
                    }

                    for (int i = pos + 1; i <= pos + labelLen; i++) {
                        char ch = (char) (dnsQuery[i] & 0xFF);
                        // These ranges are half-open: '{' follows 'z', '[' follows 'Z' and ':'
                        // follows '9'. Only ASCII letters, digits and the hyphen pass, so an
                        // underscore or a non-ASCII byte rejects the name.
                        boolean validChar = ('a' <= ch && ch < '{') ||
                                ('A' <= ch && ch < '[') ||
                                ('0' <= ch && ch < ':') ||
                                ch == '-';

                        if (!validChar) {
                            isValidDomain = false;
                            break labels;
                        }
                    }

                    pos = labelEnd;

                    // Stops a name that grows past 255 bytes before its terminator is reached.
                    if (pos - 12 >= 255) {
                        isValidDomain = false;
                        break;
                    }
                }
            }

            // Имя прошло проверку — спрашиваем резолверы сети
            if (isValidDomain) {
                byte[] networkResponse = this.queryUpstream(dnsQuery);
                if (networkResponse != null) {
                    // Type 1 is A, and only those answers refresh the cache, because
                    // resolveFromCache serves stored addresses as A records.
                    if (parsed.type == 1) {
                        this.cache.put(domain, NetworkUtils.extractAddresses(networkResponse));
                    }
                    return networkResponse;
                }
                // A valid name with no upstream answer goes on to the cache, while an invalid name
                // gets a failure reply immediately.
                needsExternalResolution = true;
            }

            // Резолв через кэш или заглушку
            if (!needsExternalResolution) {
                return NetworkUtils.buildFailure(dnsQuery);
            }
            return this.resolveFromCache(dnsQuery, parsed);

        } finally {
            // Reached only after tryAcquire has succeeded, because the earlier returns happen
            // outside the try.
            this.concurrencyLimit.release();
        }
    }

    public final byte[] queryUpstream(byte[] query) throws InterruptedException {
        int queryId = -1;
        if (query.length >= 2) {
            // Reads the DNS message ID from the first two header bytes, big-endian, so 0x12 0x34
            // gives 4660; -1 marks a packet too short to carry an ID.
            queryId = ((query[0] & 255) << 8) | (query[1] & 255);
        }

        LinkedBlockingQueue queue = new LinkedBlockingQueue();
        BridgeCall resolver = this.resolverConfig;
        List servers = (List) resolver.servers;
        ArrayList sockets = new ArrayList();

        for (Object server : servers) {
            DatagramSocket udpSocket = null;
            try {
                // Opens one connected UDP socket per server on port 53, bound to the configured
                // network when one is set, each with a 2500 ms receive timeout.
                udpSocket = new DatagramSocket();
                Network network = (Network) resolver.network;
                if (network != null) {
                    network.bindSocket(udpSocket);
                }
                udpSocket.setSoTimeout(2500);
                udpSocket.connect(new InetSocketAddress((InetAddress) server, 53));
                udpSocket.send(new DatagramPacket(query, query.length));
                // A ReplyReceiver per socket feeds replies into the shared queue. If execute
                // rejects the task or any earlier step throws, the socket is closed and that
                // server is skipped.
                this.executor.execute(new ReplyReceiver(this, udpSocket, queryId, queue));
            } catch (Throwable e) {
                if (udpSocket != null) {
                    try {
                        udpSocket.close();
                    } catch (Throwable ignored) {
                    }
                    udpSocket = null;
                }
                String errorMsg = e.getMessage();
                Log.d("ZalneRenVideo", "резолвер " + server + ": вопрос не ушёл: " + errorMsg);
            }
            if (udpSocket != null) {
                sockets.add(udpSocket);
            }
        }

        // No socket got the query out, so returning null sends the caller to the cache.
        if (sockets.isEmpty()) {
            return null;
        }

        byte[] bestResponse = null;
        long attemptStartTime = System.currentTimeMillis();

        // После недавней неудачи ждём ответа меньше
        long deadline = (attemptStartTime - this.lastFailureMillis < 30000L) ? 700L : 2500L;
        int pendingReplies = sockets.size();
        boolean firstResendDone = false;
        boolean loop = true;
        long now = System.currentTimeMillis();

        try {
            while (loop && pendingReplies > 0) {
                // Timing with no failure in the last 30 s: the first poll waits up to 1200 ms, the
                // query is then resent once to every server, and the loop waits out the remaining
                // 1300 ms of the 2500 ms budget. With the 700 ms budget the resend point is never
                // reached.
                long remaining = deadline - (now - attemptStartTime);

                if (remaining <= 0) {
                    loop = false;
                } else {

                    // До повторной отправки ждём не дольше 1200 мс от начала
                    if (!firstResendDone) {
                        long untilResend = 1200L - (now - attemptStartTime);
                        if (untilResend < remaining) {
                            remaining = untilResend;
                        }
                    }

                    // untilResend can already be negative when an unaccepted reply arrived after
                    // 1200 ms; the 1 ms floor keeps the poll short so the next empty result
                    // triggers the resend.
                    byte[] reply = (byte[]) queue.poll(Math.max(remaining, 1L), TimeUnit.MILLISECONDS);
                    now = System.currentTimeMillis();

                    if (reply == null) {
                        // Через 1200 мс без ответа один раз повторяем вопрос всем резолверам
                        if (!firstResendDone && now - attemptStartTime >= 1200L) {
                            firstResendDone = true;
                            for (Object sockObj : sockets) {
                                DatagramSocket sock = (DatagramSocket) sockObj;
                                try {
                                    sock.send(new DatagramPacket(query, query.length));
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                        now = System.currentTimeMillis();
                    } else if (reply.length == 0) {
                        // Пустой ответ — с этого сокета ответа больше не ждём
                        pendingReplies--;
                    } else {
                        // Принимаем NOERROR и NXDOMAIN, на прочие коды ждём остальных
                        int replyRcode = NetworkUtils.responseCode(reply);
                        if (replyRcode == 0 || replyRcode == 3) {
                            bestResponse = reply;
                            loop = false;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // An interrupted poll or any other throwable closes every opened socket before
            // rethrowing.
            for (Object sockObj : sockets) {
                DatagramSocket sock = (DatagramSocket) sockObj;
                sock.close();
            }
            throw e;
        }

        // Sockets are closed whether or not an answer was accepted, including those whose reply
        // was never read.
        for (Object sockObj : sockets) {
            DatagramSocket sock = (DatagramSocket) sockObj;
            sock.close();
        }

        // Время неудачи укорачивает ожидание следующих вопросов
        this.lastFailureMillis = (bestResponse == null) ? System.currentTimeMillis() : 0L;

        return bestResponse;
    }

    public final byte[] resolveFromCache(byte[] dnsQuery, DnsQuestion parsed) {
        DnsCache dnsCache = this.cache;
        String domain = parsed.name;
        List ips;
        // The lookup runs under the cache's own lock. A missing entry and a stale entry both give
        // an empty list, so both count as a miss below.
        synchronized (dnsCache.lock) {
            CacheEntry entry = (CacheEntry) dnsCache.entries().get(domain);
            // Записи старше 14 дней не используются
            ips = entry == null
                    ? CollectionsKt.emptyList()
                    : ((Number) dnsCache.clock.get()).longValue() - entry.savedAt > 1209600000L
                    ? CollectionsKt.emptyList()
                    : entry.addresses;
        }
        // An A question with cached addresses gets a synthesized answer with TTL 30.
        if (parsed.type == 1 && !ips.isEmpty()) {
            String ipsStr = CollectionUtils.joinToString(ips, ",", null, null, new ElementFormatter(3), 30);
            Log.w("ZalneRenVideo", "резолверы сети молчат — " + parsed.name + " из памяти: " + ipsStr);
            return NetworkUtils.buildAnswer(dnsQuery, ips, 30);
        }
        // Type 28 is AAAA: a name with cached addresses gets an answer with no records and TTL 0
        // instead of a failure. Other types and uncached names fall through to buildFailure.
        if (parsed.type == 28 && !ips.isEmpty()) {
            return NetworkUtils.buildAnswer(dnsQuery, CollectionsKt.emptyList(), 0);
        }
        Log.w("ZalneRenVideo", "резолверы сети молчат, " + parsed.name + " в памяти нет");
        return NetworkUtils.buildFailure(dnsQuery);
    }

    @Override
    public final byte[] exchange(byte[] payload) {
        // The empty array is the reply for a null payload, a dropped or disabled query and any
        // exception, so exchange never returns null.
        byte[] response = emptyBytes;
        if (payload == null) return response;
        try {
            byte[] result = handleQuery(payload);
            if (result != null) return result;
            return response;
        } catch (Throwable e) {
            String msg = e.getMessage();
            Log.d("ZalneRenVideo", "вопрос звонка не разобран: " + msg);
            return response;
        }
    }
}
