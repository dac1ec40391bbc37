package unnamed;

/**
 * A continuation that can be resumed with a plain value.
 */
public interface Resumable extends CoroutineContinuation {
    default void resume(Object value) {
        resumeWith(value);
    }
}
