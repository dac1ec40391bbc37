package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Copy of androidx.core.os.HandlerCompat.createAsync for API 28 and up.
 */
public abstract class AsyncHandlers {
    /**
     * Its messages are asynchronous, so they are not held back by the looper's sync barriers.
     */
    public static Handler create(Looper looper) {
        return Handler.createAsync(looper);
    }
}
