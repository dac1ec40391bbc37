/*
 * Singleton bridge to the zalneren_mobile native library, which the static block loads when the
 * class is first initialized. Every method except accountInit is a native declaration; accountInit
 * resolves the storage key on the Java side and then calls accountInitSealed. Key resolution
 * shares state through AppState fields: a resolved flag, the key, a failure count and the time of
 * the last failure, changed under storageKeyLock. After four failed resolution calls the code
 * stops asking and marks the key resolved with whatever the key field holds, so the native side is
 * told no key is pending.
 */
package org.zalneren.vpn;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;

import unnamed.AppState;

public final class ZalneRenNative {
    public static final ZalneRenNative INSTANCE = new ZalneRenNative();

    private static final String TAG = "ZalneRenStorageKey";

    static {
        // If the library cannot load, class initialization fails and no member, INSTANCE included,
        // is usable.
        System.loadLibrary("zalneren_mobile");
    }

    private ZalneRenNative() {}

    public final String accountInit(String dataDir) {
        File dir = new File(dataDir);
        byte[] key;
        // Fast path without the lock once a decision exists; the check is repeated inside the lock
        // so that only one caller at a time reads the key store.
        if (AppState.storageKeyResolved) {
            key = AppState.storageKey;
        } else {
            synchronized (AppState.storageKeyLock) {
                if (AppState.storageKeyResolved) {
                    key = AppState.storageKey;
                } else {
                    long now = SystemClock.elapsedRealtime();
                    // После неудачи хранилище ключей не спрашиваем чаще раза в 30 секунд.
                    if (AppState.storageKeyFailures > 0 && now - AppState.storageKeyFailedAt < 30000L) {
                        // Within that window key stays null and resolved stays false, so the
                        // native call gets keyPending true.
                        key = null;
                    } else {
                        loading:
                        {
                            try {
                                Throwable lastError = null;
                                // До четырёх попыток, паузы между ними растут: 250, 500, 1000 мс.
                                for (int attempt = 1; attempt < 5; attempt++) {
                                    byte[] loaded;
                                    try {
                                        // A failure stores the error and pauses unless it was the
                                        // fourth attempt; an interrupt during a pause escapes to
                                        // the outer catch and counts as one failed call.
                                        loaded = AppState.readStorageKey(dir);
                                    } catch (Throwable e) {
                                        lastError = e;
                                        if (attempt < 4) {
                                            Thread.sleep(250L << attempt - 1);
                                        }
                                        continue;
                                    }
                                    // The key is set before the flag, and the break skips the
                                    // throw below.
                                    AppState.storageKey = loaded;
                                    AppState.storageKeyResolved = true;
                                    break loading;
                                }
                                // Reached only after four failed attempts, when lastError is
                                // already set, so the IllegalStateException branch is only a
                                // guard.
                                throw lastError == null
                                        ? new IllegalStateException("хранилище ключей молчит")
                                        : lastError;
                            } catch (Throwable e) {
                                // Trace: a first call fails four times, failures becomes 1 and the
                                // key stays unresolved; the fourth such call, each at least 30
                                // seconds after the last, flips resolved to true without a new
                                // key.
                                AppState.storageKeyFailures++;
                                AppState.storageKeyFailedAt = now;
                                if (AppState.storageKeyFailures >= 4) {
                                    Log.w(TAG, "хранилище ключей не ответило " + AppState.storageKeyFailures
                                            + " раз — живу без шифрования", e);
                                    AppState.storageKeyResolved = true;
                                } else {
                                    Log.w(TAG, "хранилище ключей не ответило (раз " + AppState.storageKeyFailures
                                            + ") — спрошу позже", e);
                                }
                            }
                        }
                        // Read after the labelled block, so both a fresh load and a give-up pass
                        // the current field value on.
                        key = AppState.storageKey;
                    }
                }
            }
        }
        // Ключа нет, но решение о нём ещё не принято — сообщаем это нативной части.
        return accountInitSealed(dataDir, key, key == null && !AppState.storageKeyResolved);
    }

    /**
     * These native methods bind to the loaded library by name and signature, so renaming one or
     * changing its parameters here breaks that link.
     */
    public final native String accountAcceptUpdate(String update, String path);

    public final native String accountAdoptUpdate(String path);

    public final native String accountDownloadProgress();

    public final native void accountHintWhitelist(boolean whitelisted);

    /**
     * Receives the key chosen by accountInit; a null key with keyPending false means resolution
     * gave up.
     */
    public final native String accountInitSealed(String dataDir, byte[] storageKey, boolean keyPending);

    public final native String accountPrepare(String request);

    public final native void accountReport(String kind, String target, String detail);

    public final native void accountReportWay(String kind, String way, String target, String status, String detail);

    public final native String accountRequest(String method, String body);

    public final native void accountSetNetwork(String type, String name);

    public final native String accountState();

    public final native boolean confirmData(int timeoutMs);

    public final native void initLogging();

    public final native boolean probeData(int timeoutMs);

    public final native boolean reconnectTransport(int mode);

    public final native String startTunnel(int fd, String config);

    public final native String stats();

    public final native void stopTunnel();

    public final native boolean waitForHandshake(int timeoutMs);
}
