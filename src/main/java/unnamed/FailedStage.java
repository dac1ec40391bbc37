package unnamed;

import android.util.Log;

/**
 * Copy of androidx.window's FailedSpecification: a value that failed a requirement of
 * FilterStage. Further requirements are not checked. Reading the value follows the verification
 * mode: 1 (strict) throws, 2 (log) logs the failure and gives null, 3 (quiet) gives null.
 */
public final class FailedStage extends SelfUpdateUtils {
    public final Object value;

    public final String message;

    public final VpnSessionGuard logger;

    public final int mode;

    public FailedStage(Object value, String message, VpnSessionGuard logger, int mode) {
        this.value = value;
        this.message = message;
        this.logger = logger;
        this.mode = mode;
    }

    @Override
    public final Object build() {
        String text = this.message + " value: " + this.value;
        switch (this.mode) {
            case 1:
                throw new IllegalStateException(text);
            case 2:
                Log.d("FailedStage", text);
                return null;
            default:
                return null;
        }
    }

    @Override
    public final SelfUpdateUtils append(String message, ResultTransformer condition) {
        return this;
    }
}
