/*
 * One-shot listener. The first time the renderer reports its UI as displayed, it unregisters
 * itself, runs the close action, then tears down the owner's image overlay unless that overlay is
 * the current surface.
 */
package unnamed;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

public final class FlutterOverlayCleanup implements UiDisplayListener {
   public final CloseRunnable action;

   public final FlutterRenderer renderer;

   public final ViewHolder owner;

   public FlutterOverlayCleanup(ViewHolder owner, FlutterRenderer renderer, CloseRunnable action) {
      this.owner = owner;
      this.renderer = renderer;
      this.action = action;
   }

   @Override
   public final void onUiHidden() {
   }

   @Override
   public final void onUiDisplayed() {
      // Unregistering first means a later display event cannot run the cleanup again.
      this.renderer.removeIsDisplayingFlutterUiListener(this);
      this.action.run();
      // the image overlay is no longer needed once it is not the active surface
      ViewHolder owner = this.owner;
      if(!(owner.currentSurface instanceof ImageOverlayView)) {
         ImageOverlayView overlay = owner.imageOverlay;
         if(overlay != null) {
            overlay.detach();
            // The field is read again after detach, and the reader is closed and the view removed
            // only if the overlay is still set.
            ImageOverlayView current = owner.imageOverlay;
            if(current != null) {
               current.reader.close();
               owner.removeView(owner.imageOverlay);
               owner.imageOverlay = null;
            }
         }
      }

   }
}
