package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executor;

import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Shared helpers: int ranges, Result values, starting suspend blocks, the foreign-VPN probe, the
 * waiting-since stamp and the baseline profile write.
 */
public abstract class MathUtils {
    /**
     * Marks a DispatchedContinuation's reusable slot as claimed while a SuspendedCall is taken
     * from it or put into it.
     */
    public static final Object UNDECIDED = new Object();

    // The profile diagnostics that drop every report.
    public static final ProfileDiagnostics EMPTY_DIAGNOSTICS = new VpnSessionGuard(27);

    // until is exclusive: range(0, 3) gives 0, 1, 2 and range(0, 0) is empty.
    public static IntRange range(int from, int until) {
        if (until <= Integer.MIN_VALUE) {
            return new IntRange(1, 0);
        }
        return new IntRange(from, until - 1);
    }

    public static int clamp(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static long clamp(long value, long min, long max) {
        return RangesKt.coerceIn(value, min, max);
    }

    // A ResultFailure is a failed result; every other value is a success.
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof ResultFailure ? ((ResultFailure) result).exception : null;
    }

    public static void throwOnFailure(Object result) {
        if (result instanceof ResultFailure) {
            throw sneakyThrow(((ResultFailure) result).exception);
        }
    }

    /**
     * Throws ClassCastException unless function takes arity arguments. A FunctionBase tells its
     * arity; otherwise SuspendTwoArgFunction counts as 2 and ResultTransformer as 1.
     */
    public static void checkArity(int arity, Object function) {
        if (function == null) {
            return;
        }
        boolean matches = function instanceof FunctionBase
                ? ((FunctionBase) function).getArity() == arity
                : arity == 2 ? function instanceof SuspendTwoArgFunction
                : arity == 1 && function instanceof ResultTransformer;
        if (!matches) {
            TypeIntrinsics.throwCce(function, "kotlin.jvm.functions.Function" + arity);
        }
    }

    // A frame of suspending code resumes through its context's dispatcher; anything else as is.
    public static CoroutineContinuation intercepted(CoroutineContinuation continuation) {
        return continuation instanceof ContinuationBase ? ((ContinuationBase) continuation).intercepted() : continuation;
    }

    /**
     * Runs block with receiver now, on this thread, and returns its result, which is
     * SuspendState.COROUTINE_SUSPENDED when it suspends. The block is not a frame of its own, so
     * it gets one wrapped around completion that passes the result on.
     */
    public static Object invokeWrapped(Object block, Object receiver, CoroutineContinuation completion) {
        checkArity(2, block);
        return ((SuspendTwoArgFunction) block).invoke(receiver, new ContinuationBase(completion) {
            @Override
            public Object invokeSuspend(Object result) {
                throwOnFailure(result);
                return result;
            }
        });
    }

    /**
     * Starts block with receiver as a new coroutine that completes into completion, resumed
     * through the context's dispatcher. A failure while starting completes completion with it
     * and is thrown on.
     */
    public static void startCancellable(Object block, Object receiver, CoroutineContinuation completion) {
        try {
            CoroutineContinuation frame;
            if (block instanceof BaseSuspendFunction) {
                frame = ((BaseSuspendFunction) block).create(completion, receiver);
            } else {
                checkArity(2, block);
                // A plain function is called with receiver on the first resume and hands its
                // result on when it resumes again.
                frame = new ContinuationBase(completion) {
                    int label;

                    @Override
                    public Object invokeSuspend(Object result) {
                        throwOnFailure(result);
                        if (this.label == 0) {
                            this.label = 1;
                            return ((SuspendTwoArgFunction) block).invoke(receiver, this);
                        }
                        return result;
                    }
                };
            }
            DispatchedContinuation.resumeCancellable(intercepted(frame), UnitValue.INSTANCE);
        } catch (Throwable e) {
            completion.resumeWith(new ResultFailure(e));
            throw e;
        }
    }

    /**
     * Whether another app's VPN is up now. Null when that cannot be told: below API 31, without
     * a ConnectivityManager, or when the probe fails.
     */
    public static Boolean foreignVpnUp(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        return (Boolean) new OtherVpnCheck(cm, 1).get();
    }

    /**
     * The millis of a "version|millis" entry. Null when there is no '|', the rest is not a
     * number, or the time is not after 0 and not later than now (a clock that went back).
     */
    public static Long parseEpochMillis(long now, String entry) {
        Long millis = StringUtils.toLongOrNull(StringsKt.substringAfter(entry, '|', ""));
        return millis != null && millis > 0L && millis <= now ? millis : null;
    }

    /**
     * Installs the app's baseline profile (asset dexopt/baseline.prof) as ART's current profile
     * for this package, once per install unless force is set. Each outcome goes to diagnostics
     * as a ProfileInstaller RESULT_* code, posted through executor. The profile is written as
     * shipped, so it must already be in the format this API level's ART reads.
     */
    public static void writeProfile(Context context, Executor executor, ProfileDiagnostics diagnostics, boolean force) {
        Context appContext = context.getApplicationContext();
        String packageName = appContext.getPackageName();
        PackageInfo packageInfo;
        try {
            packageInfo = appContext.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            reportProfile(executor, diagnostics, 7, e);
            return;
        }
        // The stamp holds the lastUpdateTime of the install the profile was written for.
        File stamp = new File(appContext.getFilesDir(), "profileinstaller_profileWrittenFor_lastUpdateTime.dat");
        if (!force && stamp.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(stamp))) {
                if (in.readLong() == packageInfo.lastUpdateTime) {
                    reportProfile(executor, diagnostics, 2, null);
                    Log.d("ProfileInstaller", "Skipping profile installation for " + packageName);
                    return;
                }
            } catch (IOException e) {
                // An unreadable stamp counts as no stamp.
            }
        }
        Log.d("ProfileInstaller", "Installing profile for " + packageName);
        byte[] version = profileVersion(Build.VERSION.SDK_INT);
        if (version == null) {
            reportProfile(executor, diagnostics, 3, Integer.valueOf(Build.VERSION.SDK_INT));
            return;
        }
        File target = new File(new File("/data/misc/profiles/cur/0", packageName), "primary.prof");
        if (!target.canWrite()) {
            reportProfile(executor, diagnostics, 4, null);
            return;
        }
        byte[] profile;
        try (InputStream in = appContext.getAssets().open("dexopt/baseline.prof")) {
            profile = ByteStreamsKt.readBytes(in);
        } catch (FileNotFoundException e) {
            reportProfile(executor, diagnostics, 6, e);
            return;
        } catch (IOException e) {
            reportProfile(executor, diagnostics, 7, e);
            return;
        }
        // Header: the magic "pro\0", then the 4-byte format version.
        if (profile.length < 8 || !Arrays.equals(Arrays.copyOfRange(profile, 4, 8), version)) {
            reportProfile(executor, diagnostics, 5, null);
            return;
        }
        try {
            try (FileOutputStream out = new FileOutputStream(target)) {
                out.write(profile);
            }
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(stamp))) {
                out.writeLong(packageInfo.lastUpdateTime);
            }
        } catch (IOException e) {
            reportProfile(executor, diagnostics, 7, e);
            return;
        }
        reportProfile(executor, diagnostics, 1, null);
    }

    // The profile format ART reads on each API level, or null where profiles are not installed.
    private static byte[] profileVersion(int sdk) {
        if (sdk < 24 || sdk > 34) {
            return null;
        }
        String version = sdk <= 25 ? "001" : sdk == 26 ? "005" : sdk == 27 ? "009" : sdk <= 30 ? "010" : "015";
        return (version + '\0').getBytes(StandardCharsets.US_ASCII);
    }

    private static void reportProfile(Executor executor, ProfileDiagnostics diagnostics, int code, Object data) {
        executor.execute(() -> diagnostics.reportResult(code, data));
    }

    // Rethrows a checked exception unchanged, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
