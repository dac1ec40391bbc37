/*
 * Function object that builds a new channel segment from a numeric id and the previous segment;
 * the shared INSTANCE carries reflective metadata naming createSegment.
 */
package unnamed;

import java.util.Objects;

public final class ChannelSegmentCreator extends ReflectiveCallable implements SuspendTwoArgFunction {

	public static final ChannelSegmentCreator INSTANCE = new ChannelSegmentCreator(2, ChannelConstants.class, "createSegment", "createSegment(JLkotlinx/coroutines/channels/ChannelSegment;)Lkotlinx/coroutines/channels/ChannelSegment;", 1);

	public ChannelSegmentCreator(int i, Class cls, String str, String str2, int i2) {
		super(i, cls, str, str2, i2);
	}

	@Override
	public final Object invoke(Object obj, Object obj2) {
		// Unboxes the id and links the new node after the given segment, reusing that segment's
		// owner, which must not be null.
		long longValue = ((Number)obj).longValue();
		ChannelSegmentNode segment = (ChannelSegmentNode)obj2;
		return new ChannelSegmentNode(longValue, segment, Objects.requireNonNull(segment.owner), 0);
	}
}
