package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The view that shows an engine's Flutter UI: the surface it currently draws on, the image
 * overlay kept while switching surfaces, and the display features of the window it is in.
 */
public class ViewHolder extends FrameLayout {
    public EngineInstance engine;
    public View currentSurface;
    public ImageOverlayView imageOverlay;
    public LayoutInfo displayFeatures;

    public ViewHolder(Context context) {
        super(context);
    }

    public final void setWindowInfoListenerDisplayFeatures(LayoutInfo layoutInfo) {
        this.displayFeatures = layoutInfo;
    }
}
