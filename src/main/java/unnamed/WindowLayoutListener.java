/*
 * Function object bound to a receiver; each call forwards a WindowLayoutInfo to the receiving
 * WindowLayoutTracker and returns Unit.
 */
package unnamed;

import androidx.window.extensions.layout.WindowLayoutInfo;

public final class WindowLayoutListener extends ReflectiveCallable implements ResultTransformer {
    public WindowLayoutListener(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        super(arity, receiver, owner, name, signature, flags, extraFlags);
    }

    @Override
    public final Object transform(Object obj) {
        WindowLayoutInfo info = (WindowLayoutInfo) obj;
        // getClass() throws on a null info before anything is forwarded.
        info.getClass();
        ((WindowLayoutTracker) this.receiver).onLayoutInfo(info);
        return UnitValue.INSTANCE;
    }
}
