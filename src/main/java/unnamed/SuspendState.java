package unnamed;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * What a suspending call returns when it did suspend: its result comes later through the
 * continuation. It is the Kotlin standard library's own marker.
 */
public final class SuspendState {
    public static final Object COROUTINE_SUSPENDED = IntrinsicsKt.getCOROUTINE_SUSPENDED();
}
