package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Places each child inside this view's bounds using its WindowManager.LayoutParams gravity and x/y
 * offsets. Children with any other params fail the cast.
 */
public final class GravityLayout extends ViewGroup {
  public final Rect containerBounds;
  public final Rect childFrame;

  @Override
  public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
    for (int index = 0; index < getChildCount(); index++) {
      View child = getChildAt(index);
      WindowManager.LayoutParams lp = (WindowManager.LayoutParams) child.getLayoutParams();
      // Both rects are reused for every child, so layout allocates nothing. Gravity.apply writes
      // its result into childFrame. The bounds are this view's own, from 0,0, since children are
      // laid out relative to it.
      this.containerBounds.set(0, 0, right - left, bottom - top);
      Gravity.apply(lp.gravity, child.getMeasuredWidth(), child.getMeasuredHeight(),
          this.containerBounds, lp.x, lp.y, this.childFrame);
      child.layout(this.childFrame.left, this.childFrame.top,
          this.childFrame.right, this.childFrame.bottom);
    }
  }

  @Override // android.view.View
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Integer.MIN_VALUE is the AT_MOST mode bits. Each child may be as large as this view's full
    // size, but no larger.
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).measure(
          View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec),
              Integer.MIN_VALUE),
          View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(heightMeasureSpec),
              Integer.MIN_VALUE));
    }
    // The size of this view comes from the specs and its suggested minimum, not from its children.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  public GravityLayout(Context context) {
    super(context);
    this.containerBounds = new Rect();
    this.childFrame = new Rect();
  }
}
