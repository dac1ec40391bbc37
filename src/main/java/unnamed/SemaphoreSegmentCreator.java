package unnamed;

public final class SemaphoreSegmentCreator extends ReflectiveCallable implements SuspendTwoArgFunction {

	public static final SemaphoreSegmentCreator INSTANCE = new SemaphoreSegmentCreator(2, SemaphoreConstants.class, "createSegment", "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1);

	public SemaphoreSegmentCreator(int i, Class cls, String str, String str2, int i2) {
		super(i, cls, str, str2, i2);
	}

	@Override
	public final Object invoke(Object obj, Object obj2) {
		long longValue = ((Number)obj).longValue();
		SemaphoreSegment previous = (SemaphoreSegment)obj2;
		int i = SemaphoreConstants.maxSpinCycles;
		// This builds the segment with the id from the first argument, linked to the given
		// previous segment.
		return new SemaphoreSegment(longValue, previous, 0);
	}
}
