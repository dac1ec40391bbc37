package unnamed;

/** A weak link for calls: the frame rate a call should drop to and why. */
public final class NetworkWarning {
    public final int fps;

    public final String reason;

    public NetworkWarning(int fps, String reason) {
        reason.getClass();
        this.fps = fps;
        this.reason = reason;
    }
}
