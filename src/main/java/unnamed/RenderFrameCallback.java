/*
 * Display listener that runs its action when the Flutter UI is shown, then unregisters from the
 * owner's current renderer; hidden events are ignored.
 */
package unnamed;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

public final class RenderFrameCallback implements UiDisplayListener {
   public final Runnable action;

   public final FlutterSurfaceCallback owner;

   public RenderFrameCallback(FlutterSurfaceCallback owner, Runnable action) {
      this.owner = owner;
      this.action = action;
   }

   @Override
   public final void onUiHidden() {
   }

   @Override
   public final void onUiDisplayed() {
      this.action.run();
      // one-shot: stop listening after the first call
      FlutterRenderer renderer = this.owner.renderer;
      // When the owner has no renderer at this point, no removal is attempted.
      if(renderer != null) {
         renderer.removeIsDisplayingFlutterUiListener(this);
      }

   }
}
