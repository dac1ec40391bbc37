/*
 * Function object producing a new semaphore segment after a given previous one; the shared
 * INSTANCE carries reflective metadata naming createSegment.
 */
package unnamed;

public final class SemaphoreSegmentCreator extends ReflectiveCallable implements SuspendTwoArgFunction {

	public static final SemaphoreSegmentCreator INSTANCE = new SemaphoreSegmentCreator(2, SemaphoreConstants.class, "createSegment", "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1);

	public SemaphoreSegmentCreator(int arity, Class owner, String name, String signature, int flags) {
		super(arity, owner, name, signature, flags);
	}

	@Override
	public final Object invoke(Object idValue, Object prevValue) {
		// Unboxes the id and builds the new segment after prevValue, passing 0 as the last
		// argument.
		long id = ((Number)idValue).longValue();
		SemaphoreSegment previous = (SemaphoreSegment)prevValue;
		int i = SemaphoreConstants.maxSpinCycles;
		return new SemaphoreSegment(id, previous, 0);
	}
}
