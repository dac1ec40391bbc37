package unnamed;

public final class ChannelConstants {
    // Cells per segment, from the property, 32 by default.
    public static final int SEGMENT_SIZE = SelfUpdateUtils.getIntProperty(32, 12, "kotlinx.coroutines.bufferedChannel.segmentSize");

    // Stands for "no segment yet" where a segment reference must not be null.
    public static final ChannelSegmentNode SENTINEL_SEGMENT = new ChannelSegmentNode(-1L, null, null, 0);
}
