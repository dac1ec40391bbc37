/*
 * A single-callback contract that takes a request and a continuation and returns an Object result.
 */
package unnamed;

public interface RequestHandler {
    Object invoke(Request request, CoroutineContinuation coroutineContinuation);
}
