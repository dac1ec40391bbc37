package unnamed;

/**
 * Settings of the shared scheduler that the default dispatchers hand their work to.
 */
public final class SchedulerConfig {
    // Core pool size: the property kotlinx.coroutines.scheduler.core.pool.size, else the number of
    // processors but at least 2.
    public static final int level = (int) SelfUpdateUtils.getLongProperty("kotlinx.coroutines.scheduler.core.pool.size",
            Math.max(2, Runtime.getRuntime().availableProcessors()), 1L, 2097150L);
}
