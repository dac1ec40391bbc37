package unnamed;

import android.graphics.ImageDecoder;

/**
 * Settings Flutter's engine gives every ImageDecoder it runs.
 */
public abstract class ImageHelper {
    /**
     * Decodes into a software bitmap, whose pixels the engine can read back, never a hardware
     * one.
     */
    public static void configure(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
