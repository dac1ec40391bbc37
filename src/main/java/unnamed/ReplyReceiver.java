package unnamed;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Waits on one resolver's socket for the reply to the query with the given id and queues it. An
 * empty array is queued instead when the socket times out, is closed or the proxy stops, so the
 * asker stops waiting for this resolver.
 */
public final class ReplyReceiver implements Runnable {
    public final DnsResolver resolver;
    public final DatagramSocket socket;
    public final int queryId;
    public final LinkedBlockingQueue queue;

    public ReplyReceiver(DnsResolver resolver, DatagramSocket socket, int queryId, LinkedBlockingQueue queue) {
        this.resolver = resolver;
        this.socket = socket;
        this.queryId = queryId;
        this.queue = queue;
    }

    @Override
    public final void run() {
        final byte[] buffer = new byte[4096];
        try {
            while (resolver.enabled) {
                final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // Replies to other ids (late answers to an earlier query) are skipped.
                if (packet.getLength() >= 12
                    && (((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF)) == queryId) {
                    queue.add(Arrays.copyOf(buffer, packet.getLength()));
                    return;
                }
            }
        } catch (Throwable ignored) {
            // Timed out or closed: nothing more comes from this resolver.
        }
        queue.add(DnsResolver.emptyBytes);
    }
}
