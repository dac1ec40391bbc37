package unnamed;

import android.graphics.Rect;

public final class ClipRegion {

	public final Rect bounds;

	public final int scrollX;

	public final int scrollY;

	public ClipRegion(Rect rect, int i, int i2) {
		// The rect is stored as given, so changes to it show in bounds.
		bounds = rect;
		scrollX = i;
		scrollY = i2;
	}
}
