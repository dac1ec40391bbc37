/*
 * Gates launches for the "vkcalls" way and runs one recovery at a time for it. decide is asked per
 * id, while onError checks failure messages and, on a match, marks recovery and hands a
 * ProviderRecoveryTask to the executor. Both methods read and write recovering, failures and
 * skipped under lock, so a decision never sees a half-started recovery. Other ways are launched at
 * once and never start a recovery.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ConnectionGate {
    public boolean recovering;
    public int failures;
    public long lastRecoveryAt;
    public volatile long lastTimestamp;
    public final GateHost host;
    public final ValueSupplier clock;
    public final TaskExecutor executor;
    public final Object lock;
    public final ArrayList skipped;

    public ConnectionGate(GateHost host) {
        ElapsedRealtimeClock supplier = new ElapsedRealtimeClock(4);
        DaemonThreadExecutor taskExecutor = new DaemonThreadExecutor(20);
        this.host = host;
        this.clock = supplier;
        this.executor = taskExecutor;
        this.lock = new Object();
        this.skipped = new ArrayList();
    }

    /**
     * While recovering, "vkcalls" requests get HOLD. Once failures reaches 2 they get SKIP and
     * their id is appended to skipped, with duplicates kept. In all other cases they get LAUNCH.
     */
    public final GateDecision decide(int id, String way) {
        if (!way.equals("vkcalls")) {
            return GateDecision.LAUNCH;
        }
        GateDecision decision;
        synchronized (lock) {
            if (!recovering) {
                if (failures >= 2) {
                    skipped.add(Integer.valueOf(id));
                    return GateDecision.SKIP;
                }
                return GateDecision.LAUNCH;
            }
            decision = GateDecision.HOLD;
        }
        return decision;
    }

    public final void onError(String way, String message) {
        // A matching message must also lack "status:". For example, "auth provider unavailable:
        // dial tcp ...: i/o timeout" starts a recovery, but the same text with "status:" added
        // does not.
        if (way.equals("vkcalls")) {
            // Only network failures while reaching the auth provider start a recovery
            if (StringUtils.contains(message, "auth provider unavailable", false)
                    && (!StringUtils.contains(message, "status:", false)
                    && (StringUtils.contains(message, "dial tcp", false) && StringUtils.contains(message, "i/o timeout", false)
                    || StringUtils.contains(message, "network is unreachable", false)
                    || StringUtils.contains(message, "timeout awaiting response headers", false)
                    || StringUtils.contains(message, "no route to host", false)
                    || StringUtils.contains(message, "lookup ", false)))) {
                synchronized (lock) {
                    if (recovering || failures >= 2) {
                        return;
                    }
                    // A lastRecoveryAt of 0 means no recovery has run yet. Otherwise at least
                    // 10000 clock units must have passed since the last one, so last 5000 with now
                    // 12000 is rejected.
                    if (lastRecoveryAt != 0L && ((Number) clock.get()).longValue() - lastRecoveryAt < 10000L) {
                        return;
                    }
                    recovering = true;
                    lastRecoveryAt = ((Number) clock.get()).longValue();
                }
                // The task is submitted after the lock is released, so running it never holds the
                // lock.
                executor.execute(new ProviderRecoveryTask(9, this));
            }
        }
    }

    public final long getLastTimestamp() {
        return lastTimestamp;
    }

    public final List getSkipped() {
        List list;
        synchronized (lock) {
            list = CollectionUtils.toList(skipped);
        }
        return list;
    }
}
