/*
 * Decodes image bytes from a ByteBuffer through the base decoder. Mode 0 falls back to
 * BitmapFactory when the base decoder gives null; there it applies the requested rotation and then
 * the EXIF orientation. Every other mode applies the EXIF orientation to the base result.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.nio.ByteBuffer;

public final class ByteBufferBitmapDecoder extends BaseBitmapDecoder {
    public final int mode;

    public ByteBufferBitmapDecoder(NativeImageGenerator generator, int mode) {
        super(5, generator);
        this.mode = mode;
    }

    @Override
    public final Bitmap decode(ByteBuffer byteBuffer, DecodeOptions decodeOptions) {
        switch (this.mode) {
            case 0:
                Bitmap decode = super.decode(byteBuffer, decodeOptions);
                if (decode == null) {
                    // Fall back to the platform decoder and apply the requested rotation by hand.
                    int remaining = byteBuffer.remaining();
                    // Copies the whole remaining range. rewind then resets the position to zero,
                    // not to where it started, so the buffer can be read again.
                    byte[] bArr = new byte[remaining];
                    byteBuffer.get(bArr);
                    byteBuffer.rewind();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap decodeByteArray = BitmapFactory.decodeByteArray(bArr, 0, remaining, options);
                    // Bytes the platform cannot decode either give null, which is returned as is.
                    if (decodeOptions.rotationDegrees != 0 && decodeByteArray != null) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(decodeOptions.rotationDegrees);
                        // Filtered createBitmap with the rotation matrix makes a new bitmap and
                        // the source is recycled. Example: 400x300 rotated by 90 degrees becomes
                        // 300x400.
                        Bitmap createBitmap = Bitmap.createBitmap(decodeByteArray, 0, 0, decodeByteArray.getWidth(), decodeByteArray.getHeight(), matrix, true);
                        decodeByteArray.recycle();
                        decodeByteArray = createBitmap;
                    }
                    return SharedUtils.applyExifOrientation(decodeByteArray, decodeOptions.orientation);
                }
                // In mode 0 a bitmap from the base decoder is returned without the EXIF
                // orientation step.
                return decode;
            default:
                Bitmap decode2 = super.decode(byteBuffer, decodeOptions);
                return SharedUtils.applyExifOrientation(decode2, decodeOptions.orientation);
        }
    }
}
