package unnamed;

import java.util.List;

/**
 * Copy of androidx.window.layout.WindowLayoutInfo: the display features (folds and hinges) that
 * cross a window.
 */
public final class LayoutInfo {
    public final List<FoldFeature> displayFeatures;

    public LayoutInfo(List<FoldFeature> displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    @Override
    public String toString() {
        return "WindowLayoutInfo{ DisplayFeatures[" + this.displayFeatures + "] }";
    }
}
