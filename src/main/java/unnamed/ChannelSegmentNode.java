package unnamed;

/**
 * A segment of a channel's cells; owner is the channel.
 */
public final class ChannelSegmentNode extends LinkedSegment {
    public final BufferedPipe owner;

    public ChannelSegmentNode(long id, ChannelSegmentNode prev, BufferedPipe owner, int pointers) {
        super(id, prev, pointers);
        this.owner = owner;
    }

    @Override
    public int getNumberOfSlots() {
        return ChannelConstants.SEGMENT_SIZE;
    }
}
