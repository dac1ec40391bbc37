/*
 * Runs one of several startup and upkeep steps, chosen by mode. Modes 2, 3 and 4 form a chain: 2
 * schedules 3 on the main thread after a delay, 3 starts 4 on a one-thread pool, and 4 (or any
 * mode not 0 to 3) calls MathUtils.writeProfile. Mode 0 initializes the native account in the
 * app's files directory and then flushes pending notes, and mode 1 clears the clipboard key.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.zalneren.vpn.ZalneRenNative;

// CoreTask: Вспомогательные задачи ядра.
public final class CoreTask implements Runnable {

    // -------------------------------------------------------------------------
    // ПОЛЯ
    // -------------------------------------------------------------------------

    public final int mode;
    public final Context context;

    // -------------------------------------------------------------------------
    // КОНСТРУКТОРЫ
    // -------------------------------------------------------------------------

    public CoreTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    /**
     * The initializer argument is not used; this constructor only sets mode 2, the start of the
     * delayed chain.
     */
    public CoreTask(ProfileInstallerInitializer initializer, Context context) {
        mode = 2;
        this.context = context;
    }

    // -------------------------------------------------------------------------
    // МЕТОДЫ
    // -------------------------------------------------------------------------

    @Override
    public final void run() {
        int i = this.mode;
        Context context = this.context;
        switch (i) {
            case 0:
                // Any Throwable from the native init or from flushing is swallowed. A failure here
                // ends the task silently, and flushPendingNotes is skipped when accountInit fails.
                try {
                    ZalneRenNative mobxn = ZalneRenNative.INSTANCE;
                    String absolutePath = context.getFilesDir().getAbsolutePath();
                    absolutePath.getClass();
                    mobxn.accountInit(absolutePath);
                    VpnSessionGuard.flushPendingNotes(context);
                    return;
                } catch (Throwable t) {
                    return;
                }
            case 1:
                VpnSessionGuard.clearClipboardKey(context, false);

                return;
            case 2:
                Handler mainHandler;
                // Below API 28 a plain Handler on the main looper is built; from API 28 on,
                // AsyncHandlers.create supplies it.
                if (Build.VERSION.SDK_INT < 28) {
                    Looper looper = Looper.getMainLooper();
                    mainHandler = new Handler(looper);
                } else {
                    mainHandler = AsyncHandlers.create(Looper.getMainLooper());
                }
                // Math.max(1000, 1) is 1000, so the jitter is 0 to 999 ms and mode 3 runs 5000 to
                // 5999 ms after this call.
                int jitter = new Random().nextInt(Math.max(1000, 1));
                int delay = 5000;  // Base 5s + jitter
                mainHandler.postDelayed(new CoreTask(context, 3), delay + jitter);
                return;
            case 3:
                LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
                TimeUnit unit = TimeUnit.MILLISECONDS;
                // The pool has zero core threads, at most one worker and a keep-alive of 0 ms, so
                // mode 4 runs off the main thread and no idle thread is kept afterward.
                new ThreadPoolExecutor(0, 1, 0, unit, queue).execute(new CoreTask(context, 4));
                return;
            default:
                MathUtils.writeProfile(context, new DirectExecutor(), MathUtils.EMPTY_DIAGNOSTICS, false);
                return;
        }
    }
}
