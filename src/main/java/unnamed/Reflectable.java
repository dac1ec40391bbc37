package unnamed;

/**
 * A callable that reflection can describe: a member reference, or what its reflected form
 * resolves to. Without the full reflection library a reference stands for itself.
 */
public interface Reflectable {
}
