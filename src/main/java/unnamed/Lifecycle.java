package unnamed;

// Lifecycle: Жизненный цикл.
public interface Lifecycle extends Cancellable {}
