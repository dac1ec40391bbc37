/*
 * One AtomicLong counter for the whole process, starting at zero.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

public final class SequenceCounter {
    public static final AtomicLong sequence = new AtomicLong(0);
}
