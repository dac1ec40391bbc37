package unnamed;

/**
 * A suspending lambda: each create gives a fresh frame that runs the lambda's body.
 */
public abstract class BaseCoroutine extends ContinuationBase {
    public BaseCoroutine(CoroutineContinuation completion) {
        super(completion);
    }
}
