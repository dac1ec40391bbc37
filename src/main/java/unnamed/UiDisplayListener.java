package unnamed;

/**
 * Hears when a renderer starts and stops showing Flutter UI.
 */
public interface UiDisplayListener {
    void onUiDisplayed();

    void onUiHidden();
}
