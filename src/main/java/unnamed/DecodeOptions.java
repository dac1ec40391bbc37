package unnamed;

/**
 * What a decode is asked to do to the image besides decoding it.
 */
public final class DecodeOptions {
    // Degrees to rotate the decoded image by.
    public final int rotationDegrees;

    // EXIF orientation to apply (SharedUtils.applyExifOrientation).
    public final int orientation;

    public DecodeOptions(int rotationDegrees, int orientation) {
        this.rotationDegrees = rotationDegrees;
        this.orientation = orientation;
    }
}
