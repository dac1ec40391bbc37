package unnamed;

/**
 * A channel that never refuses a send: when full, DROP_OLDEST drops the oldest element to make
 * room and DROP_LATEST drops the new one.
 */
public final class OverflowPipe extends BufferedPipe {
    public final OverflowPolicy policy;

    public OverflowPipe(int capacity, OverflowPolicy policy) {
        super(capacity);
        this.policy = policy;
    }

    @Override
    protected Object onFull(Object element) {
        if (this.policy == OverflowPolicy.DROP_OLDEST) {
            this.buffer.poll();
            this.buffer.add(element);
        }
        return UnitValue.INSTANCE;
    }
}
