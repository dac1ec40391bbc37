package unnamed;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Merged class. Kind 5 is the base image decoder of Flutter's engine (the ImageDecoder path of
 * FlutterJNI.decodeImage); pool is its NativeImageGenerator, or null. Kind 21 is the process lifecycle's
 * initialization listener (ProcessLifecycleOwner's ActivityInitializationListener); pool is the
 * ProcessLifecycleOwner it counts for.
 */
public class BaseBitmapDecoder {
    public final int kind;

    public final Object pool;

    public BaseBitmapDecoder(int kind, Object pool) {
        this.kind = kind;
        this.pool = pool;
    }

    /**
     * Kind 5: decodes the whole buffer with ImageDecoder, which exists from API 28. Below it, or
     * when decoding fails, the result is null so the caller can fall back.
     */
    public Bitmap decode(ByteBuffer byteBuffer, DecodeOptions decodeOptions) {
        if (Build.VERSION.SDK_INT < 28) {
            return null;
        }
        try {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(byteBuffer), new HeaderDecodedListener(this));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Kind 21: an activity started. Only the first start after a sent ON_STOP emits ON_START.
     */
    public final void onStart() {
        ProcessLifecycleOwner lifecycle2 = (ProcessLifecycleOwner) this.pool;
        int i = lifecycle2.startCount + 1;
        lifecycle2.startCount = i;
        if (i == 1 && lifecycle2.pendingStop) {
            lifecycle2.registry.handleLifecycleEvent(LifecycleEvent.ON_START);
            lifecycle2.pendingStop = false;
        }
    }

    /**
     * Kind 21: an activity resumed.
     */
    public final void onResume() {
        ((ProcessLifecycleOwner) this.pool).activityResumed();
    }
}
