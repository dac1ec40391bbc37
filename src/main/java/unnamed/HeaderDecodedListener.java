/*
 * ImageDecoder header callback that sets the color space and decoder options before any pixels are
 * decoded. It then reports the image size to the native generator held by the target decoder, when
 * there is one.
 */
package unnamed;

import android.graphics.ImageDecoder;
import android.util.Size;

import io.flutter.embedding.engine.FlutterJNI;

public final class HeaderDecodedListener implements ImageDecoder.OnHeaderDecodedListener {
    public final BaseBitmapDecoder target;

    public HeaderDecodedListener(BaseBitmapDecoder target) {
        this.target = target;
    }

    @Override // android.graphics.ImageDecoder.OnHeaderDecodedListener
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        BaseBitmapDecoder target = this.target;
        // The header callback runs before decoding, so these settings shape the bitmap that is
        // produced.
        decoder.setTargetColorSpace(ChannelBuilder.defaultColorSpace());
        ImageHelper.configure(decoder);
        NativeImageGenerator generator = (NativeImageGenerator) target.pool;
        // Without a generator no size is reported. Otherwise the generator's handle receives the image width
        // and height through native code.
        if (generator != null) {
            Size size = info.getSize();
            int width = size.getWidth();
            int height = size.getHeight();
            FlutterJNI.nativeImageHeaderCallback(generator.handle, width, height);
        }
    }
}
