package unnamed;

/**
 * Copy of the engine side of Flutter's image decoding: the native image generator that a decode
 * reports the decoded image's size to (FlutterJNI.b).
 */
public final class NativeImageGenerator {
    // Address of the native image generator.
    public final long handle;

    public NativeImageGenerator(long handle) {
        this.handle = handle;
    }
}
