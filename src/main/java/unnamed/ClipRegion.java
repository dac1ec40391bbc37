/*
 * Immutable holder that pairs a rectangle with horizontal and vertical scroll offsets.
 */
package unnamed;

import android.graphics.Rect;

public final class ClipRegion {

	public final Rect bounds;

	public final int scrollX;

	public final int scrollY;

	public ClipRegion(Rect bounds, int scrollX, int scrollY) {
		this.bounds = bounds;
		this.scrollX = scrollX;
		this.scrollY = scrollY;
	}
}
