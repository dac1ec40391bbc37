package unnamed;

public final class UnexpectedValue {
    // A thread-context fold met an element it does not expect.
    public static void handle() {
        throw new IllegalStateException("Unexpected thread context element");
    }
}
