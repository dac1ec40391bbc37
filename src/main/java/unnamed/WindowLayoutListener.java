package unnamed;

import androidx.window.extensions.layout.WindowLayoutInfo;

public final class WindowLayoutListener extends ReflectiveCallable implements ResultTransformer {
    public WindowLayoutListener(int i, Object obj, Class cls, String str, String str2, int i2, int i3) {
        super(i, obj, cls, str, str2, i2, i3);
    }

    @Override // unnamed.ResultTransformer
    public final Object transform(Object obj) {
        WindowLayoutInfo info = (WindowLayoutInfo) obj;
        // Rejects null info before forwarding it.
        info.getClass();
        ((WindowLayoutTracker) this.receiver).onLayoutInfo(info);
        return UnitValue.INSTANCE;
    }
}
