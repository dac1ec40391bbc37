package unnamed;

/**
 * How a surface view's surface is kept: mode 0 as the platform keeps it, mode 1 (below API 26)
 * with the view transparent until the first frame.
 */
public final class SurfaceLifecycle {
    public final Object owner;
    public final int mode;

    public SurfaceLifecycle(Object owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }
}
