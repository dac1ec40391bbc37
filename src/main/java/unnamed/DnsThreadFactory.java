package unnamed;

import java.util.concurrent.ThreadFactory;

/**
 * Daemon threads for the call DNS proxy's reply receivers, so they never hold the process up.
 */
public final class DnsThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable task) {
        final Thread thread = new Thread(task, "zalneren-call-dns");
        thread.setDaemon(true);
        return thread;
    }
}
