/*
 * Holds four integer edges; equals, hashCode and toString each read all four, so two bounds with
 * the same edges act as the same map key.
 */
package unnamed;

/**
 * Copy of androidx.window.core.Bounds: a rectangle compared by value.
 */
public final class FoldBounds {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public FoldBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FoldBounds)) {
            return false;
        }
        FoldBounds bounds = (FoldBounds) other;
        return left == bounds.left && top == bounds.top && right == bounds.right && bottom == bounds.bottom;
    }

    @Override
    public int hashCode() {
        // Folds the edges in base 31: for (1,2,3,4) it gives ((1*31+2)*31+3)*31+4 = 31810. Large
        // edges wrap through int overflow without error.
        return (((((left * 31) + top) * 31) + right) * 31) + bottom;
    }

    @Override
    public String toString() {
        return FoldBounds.class.getSimpleName() + " { [" + left + "," + top + "," + right + "," + bottom + "] }";
    }
}
