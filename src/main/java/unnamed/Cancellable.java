package unnamed;

/**
 * Marks a function object, whatever its arity: ResultTransformer takes one argument and
 * SuspendTwoArgFunction two.
 */
public interface Cancellable {
}
