package unnamed;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.zalneren.vpn.UpdateWatchJob;

/**
 * Process-wide state: the storage key that ZalneRenNative.accountInit hands to the native part,
 * and the schedule of the background update watch.
 */
public abstract class AppState {

    // The storage key, resolved at most once per process (ZalneRenNative.accountInit holds the
    // rules). storageKey is written before storageKeyResolved, which is read without the lock.
    public static volatile byte[] storageKey;
    public static volatile boolean storageKeyResolved;
    public static final Object storageKeyLock = new Object();
    // Failed rounds of attempts and the elapsedRealtime of the last one; guarded by storageKeyLock.
    public static int storageKeyFailures;
    public static long storageKeyFailedAt;

    private static final String KEY_ALIAS = "zalneren_storage";
    private static final String KEY_FILE = "storage_key.sealed";
    private static final int UPDATE_WATCH_JOB = 7312;
    // The background watch asks as often as the tunnel's own update check does (every 3 h).
    private static final long UPDATE_WATCH_PERIOD_MS = 3 * 60 * 60 * 1000L;

    /**
     * The storage key lives in dir as 32 random bytes sealed (AES-GCM, IV first) by a key that
     * never leaves the Android Keystore. The first read makes both. Any failure of the keystore
     * throws, and the caller decides when to ask again.
     */
    public static byte[] readStorageKey(File dir) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        SecretKey wrapping = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        File file = new File(dir, KEY_FILE);
        if (file.exists()) {
            byte[] sealed = Files.readAllBytes(file.toPath());
            cipher.init(Cipher.DECRYPT_MODE, wrapping, new GCMParameterSpec(128, sealed, 0, 12));
            return cipher.doFinal(sealed, 12, sealed.length - 12);
        }
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        cipher.init(Cipher.ENCRYPT_MODE, wrapping);
        byte[] iv = cipher.getIV();
        byte[] body = cipher.doFinal(key);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(iv);
            out.write(body);
        }
        return key;
    }

    /**
     * Schedules UpdateWatchJob, unless it is already scheduled (scheduling again would restart its
     * period). It is not persisted: BootReceiver schedules it again after a boot.
     */
    public static void scheduleUpdateWatch(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= 24 && scheduler.getPendingJob(UPDATE_WATCH_JOB) != null) {
                return;
            }
            scheduler.schedule(new JobInfo.Builder(UPDATE_WATCH_JOB, new ComponentName(context, UpdateWatchJob.class))
                    .setPeriodic(UPDATE_WATCH_PERIOD_MS)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build());
        } catch (Throwable e) {
            Log.w("ZalneRenUpdateWatch", "фоновую проверку выпуска не поставили", e);
        }
    }
}
