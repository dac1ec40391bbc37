package unnamed;

/**
 * The accessibility channel of an engine: semantics go to and from the engine through flutterJNI.
 */
public final class ChannelBinding {
    public final Object flutterJNI;

    public ChannelBinding(Object flutterJNI) {
        this.flutterJNI = flutterJNI;
    }
}
