/*
 * Fills in accessibility node info by a role chosen by kind2. Kinds 0 and 1 describe a spinner
 * that opens a popup, and any other kind describes a progress bar. For a progress bar that has a
 * current value, the min and max texts are parsed as floats. A missing or unparseable bound falls
 * back to negative or positive infinity.
 */
package unnamed;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

public final class RangeAccessibilityDelegate extends VpnSessionGuard {

    public final int kind2;

    public RangeAccessibilityDelegate(int kind) {
        super(15);
        this.kind2 = kind;
    }

    @Override
    public final void onNodeInfo(AccessibilityNodeInfo accessibilityNodeInfo, NodeRange nodeRange) {
        float min;
        switch (this.kind2) {
            case 0:
                accessibilityNodeInfo.setClassName("android.widget.Spinner");
                accessibilityNodeInfo.setCanOpenPopup(true);
                break;
            case 1:
                accessibilityNodeInfo.setClassName("android.widget.Spinner");
                accessibilityNodeInfo.setCanOpenPopup(true);
                break;
            default:
                accessibilityNodeInfo.setClassName("android.widget.ProgressBar");
                // Without a current value no range info is set at all.
                if (nodeRange.current != null) {
                    String minText = nodeRange.min;
                    float max = Float.POSITIVE_INFINITY;
                    if (minText != null) {
                        try {
                            min = Float.parseFloat(minText);
                        } catch (NumberFormatException e) {
                            min = Float.NEGATIVE_INFINITY;
                        }
                    } else {
                        min = Float.NEGATIVE_INFINITY;
                    }
                    String maxText = nodeRange.max;
                    if (maxText != null) {
                        try {
                            max = Float.parseFloat(maxText);
                        } catch (NumberFormatException e) {
                            max = Float.POSITIVE_INFINITY;
                        }
                    }
                    try {
                        // Range type 1 is a float range. For example, min "0", max "100" and
                        // current "42.5" give a range of 0 to 100 at 42.5.
                        accessibilityNodeInfo.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(1, min, max, Float.parseFloat(nodeRange.current)));
                    } catch (NumberFormatException e) {
                        // An unparseable current value discards the parsed bounds. API 36 and
                        // later report an indeterminate range (type 3), and older releases report
                        // an all-zero float range.
                        if (Build.VERSION.SDK_INT >= 36) {
                            accessibilityNodeInfo.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(3, 0.0f, 0.0f, 0.0f));
                            break;
                        } else {
                            accessibilityNodeInfo.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(1, 0.0f, 0.0f, 0.0f));
                            break;
                        }
                    }
                }
                break;
        }
    }
}
