/*
 * Callable reference to a segment-creating function, shared as one instance with arity 2. Invoking
 * it unboxes the id, casts the previous segment, and builds a new semaphore segment linked to it
 * with 0 as the third argument.
 */
package unnamed;

public final class SegmentFactory extends ReflectiveCallable implements SuspendTwoArgFunction {
  public static final SegmentFactory FACTORY = new SegmentFactory(2, SemaphoreConstants.class, "createSegment",
      "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1);

  @Override
  public final Object invoke(Object idValue, Object prevValue) {
    // The id may arrive as any boxed Number; a non-Number throws ClassCastException.
    long id = ((Number) idValue).longValue();
    SemaphoreSegment prev = (SemaphoreSegment) prevValue;
    int i = SemaphoreConstants.maxSpinCycles;
    return new SemaphoreSegment(id, prev, 0);
  }

  public SegmentFactory(int arity, Class owner, String name, String signature, int flags) {
    super(arity, owner, name, signature, flags);
  }
}
