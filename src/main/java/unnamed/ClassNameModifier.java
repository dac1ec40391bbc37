/*
 * An accessibility node hook that overwrites each node's class name with the string given at
 * construction, without reading the node range argument.
 */
package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

public final class ClassNameModifier extends VpnSessionGuard {
    public final String className;

    public ClassNameModifier(String className) {
        super(15);
        this.className = className;
    }

    @Override
    public final void onNodeInfo(AccessibilityNodeInfo accessibilityNodeInfo, NodeRange nodeContext) {
        accessibilityNodeInfo.setClassName(this.className);
    }
}
