package unnamed;

/**
 * A call over a thin channel: the frame rate the room is entered with and the channel's name.
 * With options a join waits up to 50 s and a race runs one join at a time.
 */
public final class CallOptions {
    public final int fps;
    public final String thinChannel;

    public CallOptions(int fps, String thinChannel) {
        this.fps = fps;
        this.thinChannel = thinChannel;
    }
}
