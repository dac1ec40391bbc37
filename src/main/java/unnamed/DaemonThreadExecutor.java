package unnamed;

/** Kind 20: each task on its own new daemon thread, the executor of ConnectionGate. */
public final class DaemonThreadExecutor implements TaskExecutor {
    public final int kind;

    public DaemonThreadExecutor(int kind) {
        this.kind = kind;
    }

    @Override
    public final void execute(Runnable task) {
        switch (kind) {
            default:
                Thread thread = new Thread(task, "zalneren-gate");
                thread.setDaemon(true);
                thread.start();
        }
    }
}
