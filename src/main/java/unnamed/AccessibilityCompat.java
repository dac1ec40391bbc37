/*
 * Static helpers that forward to Android platform calls with fixed extra arguments. Four build
 * accessibility collection info for a list laid out as one row or one column. The other two clear
 * a view's window-insets animation callback and read a package's recorded process exit reasons.
 */
package unnamed;

import android.app.ActivityManager;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

public abstract class AccessibilityCompat {
  public static AccessibilityNodeInfo.CollectionInfo createColumnCollectionInfo(int columnCount) {
    // One row across columnCount columns, not hierarchical; for example 4 gives a 1x4 grid.
    return new AccessibilityNodeInfo.CollectionInfo(1, columnCount, false);
  }

  public static AccessibilityNodeInfo.CollectionItemInfo createColumnItemInfo(
      int columnIndex, boolean isCheckable) {
    // The item sits in row 0, spanning one row, at columnIndex, spanning one column; columnIndex 3
    // gives cell (0,3).
    return new AccessibilityNodeInfo.CollectionItemInfo(0, 1, columnIndex, 1, isCheckable);
  }

  public static AccessibilityNodeInfo.CollectionInfo createRowCollectionInfo(int rowCount) {
    return new AccessibilityNodeInfo.CollectionInfo(rowCount, 1, false);
  }

  public static AccessibilityNodeInfo.CollectionItemInfo createRowItemInfo(
      int rowIndex, boolean isCheckable) {
    // This mirrors the column case: the item is at rowIndex in column 0, so rowIndex 2 gives cell
    // (2,0).
    return new AccessibilityNodeInfo.CollectionItemInfo(rowIndex, 1, 0, 1, isCheckable);
  }

  public static void clearWindowInsetsAnimationCallback(View view) {
    view.setWindowInsetsAnimationCallback(null);
  }

  public static List getProcessExitReasons(ActivityManager activityManager, String packageName) {
    // A pid of 0 applies no process filter, and at most 10 records come back.
    return activityManager.getHistoricalProcessExitReasons(packageName, 0, 10);
  }
}
