package unnamed;

/** Runs a task away from the caller. */
public interface TaskExecutor {
    void execute(Runnable task);
}
