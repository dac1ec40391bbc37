package unnamed;

import java.util.Arrays;

/**
 * A fixed-capacity buffer of slots; count is the number in use from head on. EMPTY is the shared
 * zero-capacity instance.
 */
public final class RingBuffer {
    public static final RingBuffer EMPTY = new RingBuffer(0);

    public final Object[] slots;
    public int head;
    public int count;
    public boolean closed;

    public RingBuffer(int capacity) {
        this.slots = new Object[capacity];
    }

    // Drops every element; the capacity stays.
    public void clear() {
        Arrays.fill(this.slots, null);
        this.head = 0;
        this.count = 0;
    }
}
