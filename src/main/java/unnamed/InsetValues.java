/*
 * Holds four fixed pixel insets. The private constructor forces creation through of, or through
 * fromPlatform, which forwards to it. So every all-zero instance is the shared NONE, while equals
 * still compares by field so nonzero values match by content.
 */
package unnamed;

import java.util.Objects;

/**
 * Copy of androidx.core.graphics.Insets: four inset sizes in pixels, compared by value.
 */
public final class InsetValues {
    public static final InsetValues NONE = new InsetValues(0, 0, 0, 0);

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    private InsetValues(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * All zero gives back NONE.
     */
    public static InsetValues of(int left, int top, int right, int bottom) {
        // Zero on all sides returns the one shared instance rather than allocating. Nonzero values
        // are new objects on each call, so identity checks work only against NONE.
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            return NONE;
        }
        return new InsetValues(left, top, right, bottom);
    }

    public static InsetValues fromPlatform(android.graphics.Insets insets) {
        return of(insets.left, insets.top, insets.right, insets.bottom);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InsetValues)) {
            return false;
        }
        InsetValues other = (InsetValues) o;
        return left == other.left && top == other.top && right == other.right && bottom == other.bottom;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the four ints into an array and hashes them in order, so insets that
        // are equal by the check above hash alike.
        return Objects.hash(left, top, right, bottom);
    }

    @Override
    public String toString() {
        return "Insets{left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + "}";
    }
}
