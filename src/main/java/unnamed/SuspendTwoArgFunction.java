package unnamed;

/**
 * A function of two arguments. As a suspend block, the second argument is the continuation and
 * the result may be SuspendMarker.COROUTINE_SUSPENDED.
 */
public interface SuspendTwoArgFunction extends Cancellable {
    Object invoke(Object first, Object second);
}
