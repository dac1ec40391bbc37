package unnamed;

/**
 * A continuation that is resumed with the result of a suspension point.
 */
public interface CoroutineContinuation {
  ContextProvider getContext();

  /**
   * The result comes as a plain Object. Each implementation decides how to read it.
   */
  void resumeWith(Object result);
}
