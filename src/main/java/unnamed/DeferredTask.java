package unnamed;

import java.util.concurrent.CountDownLatch;

/**
 * One Runnable per kind. Kind 0 shuts a dropped call DNS proxy down. Kind 6, posted to the main
 * thread, opens the latch its poster waits on once the main thread has run what was queued before.
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                DnsResolver resolver = (DnsResolver) this.target;
                resolver.enabled = false;
                resolver.executor.shutdown();
                return;
            }
            default:
                ((CountDownLatch) this.target).countDown();
                return;
        }
    }
}
