/*
 * Forwards SurfaceView holder callbacks to an optional listener and answers asynchronous redraw
 * requests by waiting on the Flutter renderer. Below API 26 it picks a different SurfaceLifecycle
 * variant.
 */
package unnamed;

import android.os.Build;
import android.view.SurfaceHolder;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public final class FlutterSurfaceCallback implements SurfaceHolder.Callback2 {
   /**
    * May be null; every forwarding method checks it first.
    */
   public final SurfaceHolder.Callback listener;
   /**
    * Not final, so it can be replaced; a null renderer turns async redraws into a no-op.
    */
   public FlutterRenderer renderer;
   public final android.view.SurfaceView view;
   public final SurfaceLifecycle lifecycle;
   public final FrameCallbackHelper helper = new FrameCallbackHelper(3, this);

   public FlutterSurfaceCallback(SurfaceHolder.Callback listener, android.view.SurfaceView surfaceView, FlutterRenderer renderer) {
      super();
      boolean needsAlphaSurfaceView = Build.VERSION.SDK_INT < 26;
      this.lifecycle = needsAlphaSurfaceView ? new SurfaceLifecycle(this, 1) : new SurfaceLifecycle(this, 0);
      this.listener = listener;
      this.renderer = renderer;
      this.view = surfaceView;
      // Before API 26 the surface view starts out transparent
      if (needsAlphaSurfaceView) {
         surfaceView.setAlpha(0.0F);
      }

   }

   @Override
   public final void surfaceCreated(SurfaceHolder surfaceHolder) {
      SurfaceHolder.Callback listener = this.listener;
      if (listener != null) {
         listener.surfaceCreated(surfaceHolder);
      }

   }

   @Override
   public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      SurfaceHolder.Callback listener = this.listener;
      if (listener != null) {
         listener.surfaceChanged(holder, format, width, height);
      }

   }

   @Override
   public final void surfaceDestroyed(SurfaceHolder holder) {
      SurfaceHolder.Callback listener = this.listener;
      if (listener != null) {
         listener.surfaceDestroyed(holder);
      }

   }

   /**
    * The synchronous redraw does nothing; only the async form waits for a frame.
    */
   @Override
   public final void surfaceRedrawNeeded(SurfaceHolder holder) {
   }

   @Override
   public final void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable drawingFinished) {
      FlutterRenderer renderer = this.renderer;
      // With no renderer, this method never runs drawingFinished.
      if (renderer == null) {
         return;
      }

      // drawingFinished is handed to a RenderFrameCallback, which is registered as a
      // displaying-Flutter-UI listener.
      renderer.addIsDisplayingFlutterUiListener(new RenderFrameCallback(this, drawingFinished));
   }
}
