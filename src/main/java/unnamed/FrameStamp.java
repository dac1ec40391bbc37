package unnamed;

/**
 * The three frame counters the core reports for the peer of the current call.
 */
public final class FrameStamp {
    public final long first;
    public final long second;
    public final long third;

    public FrameStamp(long first, long second, long third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
