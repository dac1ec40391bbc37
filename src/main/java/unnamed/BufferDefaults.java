/*
 * Holds a singleton and the default channel buffer size, read once from a system property when the
 * class loads.
 */
package unnamed;

public final class BufferDefaults {

    public static final BufferDefaults INSTANCE = new BufferDefaults();

    /**
     * Passes 64 as the default, with bounds 1 and 2147483646; the upper bound fits in an int.
     */
    public static final int DEFAULT_BUFFER_SIZE = (int) SelfUpdateUtils.getLongProperty("kotlinx.coroutines.channels.defaultBuffer", 64L, 1L, 2147483646L);
}
