/*
 * Supplies a value on demand, chosen by variant. It looks up SystemProperties.get by reflection,
 * reports whether the tunnel service is holding, closes a child activity, creates a Placeholder,
 * or returns the current time in milliseconds.
 */
package unnamed;

import android.app.Activity;

import com.zalneren.zalneren_app.MainActivity;

import java.lang.ref.Reference;
import java.lang.reflect.Method;

public final class DeferredProvider implements ValueTask {
    public final int variant;

    public DeferredProvider(int variant) {
        this.variant = variant;
    }

    @Override // unnamed.ValueTask
    public final Object get() {
        switch (this.variant) {
            case 0: {
                Method method = null;
                try {
                    // The lookup asks for get(String, String), the key-plus-default form.
                    method = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
                } catch (Throwable ignored) {
                    // not accessible here; null means unavailable
                }
                return method;
            }
            case 1: {
                return TunnelHelper.isServiceHolding();
            }
            case 2: {
                // If either the reference or the activity it holds is gone, nothing is finished,
                // and UnitValue is still returned.
                Reference activityRef = MainActivity.activityRef;
                if (activityRef != null) {
                    Activity activityLive = (MainActivity) activityRef.get();
                    if (activityLive != null) {
                        // finishActivity closes only an activity this one started for a result
                        // with request code 4219.
                        activityLive.finishActivity(4219);
                    }
                }
                return UnitValue.INSTANCE;
            }
            case 3:
                return new Placeholder();
            default:
                // Boxed current wall-clock time in milliseconds.
                return Long.valueOf(System.currentTimeMillis());
        }
    }
}
