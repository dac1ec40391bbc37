package unnamed;

/**
 * A Dart entrypoint: the bundle it is in, its function, and its library (null for the main one).
 */
public class Entrypoint {
    public final String bundlePath;
    public final String functionName;
    public final String library;

    public Entrypoint(String bundlePath, String functionName) {
        this.bundlePath = bundlePath;
        this.functionName = functionName;
        this.library = null;
    }
}
