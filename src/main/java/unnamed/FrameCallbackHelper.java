package unnamed;

/**
 * The frame callback a surface callback is built with, by kind.
 */
public final class FrameCallbackHelper {
    public final int kind;
    public final Object owner;

    public FrameCallbackHelper(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }
}
