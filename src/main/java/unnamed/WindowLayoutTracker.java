package unnamed;

import android.graphics.Rect;

import androidx.window.extensions.layout.DisplayFeature;
import androidx.window.extensions.layout.FoldingFeature;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Copy of androidx.window's MulticastConsumer: takes the layout the window extensions report for
 * one window, turns it into a LayoutInfo and hands that to every listener.
 */
public final class WindowLayoutTracker {
    public final Object lock = new Object();

    public LayoutInfo lastKnownValue;

    public final Set<Consumer> listeners = new LinkedHashSet<>();

    public final void onLayoutInfo(WindowLayoutInfo info) {
        synchronized (this.lock) {
            LayoutInfo value = translate(info);
            this.lastKnownValue = value;
            for (Consumer listener : this.listeners) {
                listener.accept(value);
            }
        }
    }

    /**
     * Only folding features of a known type and state are kept. A feature whose bounds
     * FoldFeature refuses is left out rather than failing the whole layout.
     */
    static LayoutInfo translate(WindowLayoutInfo info) {
        List<FoldFeature> features = new ArrayList<>();
        for (DisplayFeature feature : info.getDisplayFeatures()) {
            if (!(feature instanceof FoldingFeature)) {
                continue;
            }
            FoldingFeature folding = (FoldingFeature) feature;
            FoldEnum type;
            switch (folding.getType()) {
                case FoldingFeature.TYPE_FOLD:
                    type = FoldEnum.FOLD;
                    break;
                case FoldingFeature.TYPE_HINGE:
                    type = FoldEnum.HINGE;
                    break;
                default:
                    continue;
            }
            FoldEnum state;
            switch (folding.getState()) {
                case FoldingFeature.STATE_FLAT:
                    state = FoldEnum.FLAT;
                    break;
                case FoldingFeature.STATE_HALF_OPENED:
                    state = FoldEnum.HALF_OPENED;
                    break;
                default:
                    continue;
            }
            Rect rect = folding.getBounds();
            try {
                features.add(new FoldFeature(new FoldBounds(rect.left, rect.top, rect.right, rect.bottom), type, state));
            } catch (IllegalArgumentException e) {
                // Bounds that no fold can have.
            }
        }
        return new LayoutInfo(features);
    }
}
