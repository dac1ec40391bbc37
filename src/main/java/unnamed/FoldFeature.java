/*
 * Immutable value for a fold, made of a bounding rectangle plus type and state values. The
 * constructor rejects invalid bounds. equals, hashCode and toString all derive from the same three
 * fields, so features with equal bounds and the same two enum constants compare and hash alike.
 */
package unnamed;

public final class FoldFeature {
  public final FoldBounds bounds;
  public final FoldEnum type;
  public final FoldEnum state;

  public FoldFeature(FoldBounds bounds, FoldEnum type, FoldEnum state) {
    this.bounds = bounds;
    this.type = type;
    this.state = state;
    int boundsHeight = bounds.bottom - bounds.top;
    int boundsWidth = bounds.right - bounds.left;
    // Only a rectangle with both sides zero is rejected; a thin line such as left=right=500,
    // top=0, bottom=1000 passes.
    if (boundsWidth == 0 && boundsHeight == 0) {
      ThrowHelper.throwIllegalArgument("Bounds must be non zero");
    }
    // The rectangle must touch the left or top edge: left=0, top=300 passes, while left=200,
    // top=300 throws.
    if (bounds.left != 0 && bounds.top != 0) {
      ThrowHelper.throwIllegalArgument(
          "Bounding rectangle must start at the top or left window edge for folding features");
    }
  }

  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    Class<?> otherClass = other != null ? other.getClass() : null;
    // A null other yields a null class and so returns false.
    if (!FoldFeature.class.equals(otherClass)) {
      return false;
    }
    FoldFeature otherFeature = (FoldFeature) other;
    return bounds.equals(otherFeature.bounds)
        && type == otherFeature.type
        && state == otherFeature.state;
  }

  public final int hashCode() {
    int result = bounds.hashCode();
    // Standard 31-multiplier mixing, so equal features from equals always produce equal hashes.
    int hash = (result * 31) + type.hashCode();
    return (hash * 31) + state.hashCode();
  }

  public final String toString() {
    return FoldFeature.class.getSimpleName()
        + " { "
        + this.bounds
        + ", type="
        + this.type
        + ", state="
        + this.state
        + " }";
  }
}
