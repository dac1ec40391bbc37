package unnamed;

/**
 * Hears accessibility changes for the Flutter view it belongs to.
 */
public final class AccessibilityChangeHandler {
    public final Object view;

    public AccessibilityChangeHandler(Object view) {
        this.view = view;
    }
}
