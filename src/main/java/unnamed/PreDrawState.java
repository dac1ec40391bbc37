package unnamed;

/**
 * Whether the first frame may be drawn, and the listener still holding drawing back.
 */
public final class PreDrawState {
    public boolean ready;
    public Object pending;
}
