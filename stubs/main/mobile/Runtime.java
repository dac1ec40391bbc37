// Stand-in for the gomobile class mobile.Runtime of the native core libzalneren_mobile (the
// call-room transport), which is not in this repository.
// What it does here: it records the room, DNS, device-id, protector and VP8 settings it is given,
// and start() really listens on the SOCKS host and port it is given, which must be a loopback
// address. Each client gets a SOCKS5 greeting that accepts only username/password auth (RFC 1929)
// with the credentials it was given. It never contacts any address: it joins no call and resolves
// no name (setDNS and setDNSExchanger are only recorded, so a fixed resolver the caller names is
// never asked), and it answers a request after the auth with reply 2, "connection not allowed".
// peerFrameCounts() answers "accepted authenticated refused", the SOCKS sessions it counted (the
// stand-in carries no video frames); peerSilenceMillis() the ms since the last session, or since
// start when there was none.
package mobile;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Runtime {
    private static final String TAG = "GoLog";

    private String provider = "";
    private String transport = "";
    private String room = "";
    private String key = "";
    private String dns = "";
    private DNSExchanger dnsExchanger;
    private String socksHost = "";
    private long socksPort;
    private String user;
    private String password;
    private String deviceIdPath = "";
    private Protector protector;
    private long vp8Fps;
    private long vp8Bitrate;

    private ServerSocket server;
    private Thread acceptor;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final AtomicLong accepted = new AtomicLong();
    private final AtomicLong authenticated = new AtomicLong();
    private final AtomicLong refused = new AtomicLong();
    private volatile long lastActivityAt;

    Runtime() {}

    public void setProvider(String provider) { this.provider = provider; }

    public void setTransport(String transport) { this.transport = transport; }

    public void setRoom(String room) { this.room = room; }

    public void setKey(String key) { this.key = key; }

    public void setDNS(String hostPort) { this.dns = hostPort; }

    public void setDNSExchanger(DNSExchanger exchanger) { this.dnsExchanger = exchanger; }

    public void setSocksListenHost(String host) { this.socksHost = host; }

    public void setSocksPort(long port) { this.socksPort = port; }

    public void setSocksCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setDeviceIDPath(String path) { this.deviceIdPath = path; }

    public void setProtector(Protector protector) { this.protector = protector; }

    // Frame rate and bitrate apply to the vp8channel transport only.
    public void setVP8Options(long fps, long bitrate) {
        if (!"vp8channel".equals(transport)) {
            throw new IllegalStateException("vp8 options need transport vp8channel, not " + transport);
        }
        this.vp8Fps = fps;
        this.vp8Bitrate = bitrate;
    }

    public synchronized void setLiveVP8FPS(long fps) {
        if (server == null) throw new IllegalStateException("runtime not started");
        setVP8Options(fps, vp8Bitrate);
    }

    /** Opens the SOCKS5 listener; the room settings and the credentials must be set first. */
    public synchronized void start() {
        if (server != null) throw new IllegalStateException("runtime already started");
        if (provider.isEmpty() || room.isEmpty() || key.isEmpty()) {
            throw new IllegalStateException("room not set (provider, room and key are required)");
        }
        if (user == null || password == null) throw new IllegalStateException("socks credentials not set");
        try {
            InetAddress host = InetAddress.getByName(socksHost);
            // The listener is local only: the stand-in never opens anything reachable from outside.
            if (!host.isLoopbackAddress()) {
                throw new IllegalArgumentException("socks listen host is not loopback: " + socksHost);
            }
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(host, (int) socksPort));
            server = s;
        } catch (IOException e) {
            throw new IllegalStateException("listen tcp " + socksHost + ":" + socksPort + ": " + e.getMessage(), e);
        }
        lastActivityAt = System.currentTimeMillis();
        Log.i(TAG, "room " + provider + ":" + room + " (" + transport + "), socks5 on " + socksHost + ":" + socksPort);
        final ServerSocket listening = server;
        acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket client = listening.accept();
                    clients.add(client);
                    Thread session = new Thread(() -> serve(client), "socks5-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    // Closed by stop().
                }
            }
        }, "socks5-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        notifyAll();
    }

    /** Returns once the listener is open; throws when it is not open within timeoutMs. */
    public synchronized void waitReady(long timeoutMs) {
        long until = System.currentTimeMillis() + timeoutMs;
        while (server == null || server.isClosed()) {
            long left = until - System.currentTimeMillis();
            if (left <= 0) throw new IllegalStateException("readiness timed out after " + timeoutMs + " ms");
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("readiness wait interrupted");
            }
        }
    }

    /** Closes the listener and every session; throws when the listener thread outlives timeoutMs. */
    public void stop(long timeoutMs) {
        Thread waitFor;
        synchronized (this) {
            if (server == null) return;
            try {
                server.close();
            } catch (IOException ignored) {
            }
            for (Socket client : clients) {
                try {
                    client.close();
                } catch (IOException ignored) {
                }
            }
            waitFor = acceptor;
        }
        try {
            waitFor.join(timeoutMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (waitFor.isAlive()) throw new IllegalStateException("stop timed out after " + timeoutMs + " ms");
        Log.i(TAG, "room " + provider + ":" + room + " left");
    }

    public String peerFrameCounts() {
        return accepted.get() + " " + authenticated.get() + " " + refused.get();
    }

    public long peerSilenceMillis() {
        if (lastActivityAt == 0) return -1L;
        return System.currentTimeMillis() - lastActivityAt;
    }

    // One SOCKS5 session: greeting, username/password auth, then the request is refused.
    private void serve(Socket client) {
        accepted.incrementAndGet();
        lastActivityAt = System.currentTimeMillis();
        try (Socket s = client) {
            s.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            if (in.readUnsignedByte() != 5) {
                refused.incrementAndGet();
                return;
            }
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean userPass = false;
            for (byte m : methods) userPass |= m == 2;
            if (!userPass) {
                out.write(new byte[]{5, (byte) 0xFF});
                refused.incrementAndGet();
                return;
            }
            out.write(new byte[]{5, 2});
            if (in.readUnsignedByte() != 1) {
                refused.incrementAndGet();
                return;
            }
            String u = readField(in);
            String p = readField(in);
            boolean ok = u.equals(user) && p.equals(password);
            out.write(new byte[]{1, (byte) (ok ? 0 : 1)});
            if (!ok) {
                refused.incrementAndGet();
                return;
            }
            authenticated.incrementAndGet();
            // VER CMD RSV ATYP DST.ADDR DST.PORT: read, then refused, as the stand-in reaches no address.
            if (in.readUnsignedByte() != 5) return;
            in.readUnsignedByte();
            in.readUnsignedByte();
            int atyp = in.readUnsignedByte();
            int addrLen = atyp == 1 ? 4 : atyp == 4 ? 16 : atyp == 3 ? in.readUnsignedByte() : -1;
            if (addrLen < 0) return;
            in.readFully(new byte[addrLen + 2]);
            out.write(new byte[]{5, 2, 0, 1, 0, 0, 0, 0, 0, 0});
        } catch (IOException ignored) {
            // The client went away.
        } finally {
            clients.remove(client);
            lastActivityAt = System.currentTimeMillis();
        }
    }

    private static String readField(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedByte()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
