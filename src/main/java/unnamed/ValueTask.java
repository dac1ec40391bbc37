package unnamed;

/**
 * A task that runs once and returns its value; UnitValue when it only has effects.
 */
public interface ValueTask {
    Object get();
}
