package unnamed;

import android.content.Context;
import android.media.ImageReader;
import android.view.View;

/**
 * A view that shows the renderer's frames through an ImageReader; detach stops it taking frames.
 */
public class ImageOverlayView extends View {
    public ImageReader reader;
    public boolean attached;

    public ImageOverlayView(Context context, ImageReader reader) {
        super(context);
        this.reader = reader;
    }

    public final void detach() {
        this.attached = false;
    }
}
