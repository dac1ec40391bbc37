package org.zalneren.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import unnamed.AppState;

// Robolectric has no Android Keystore, so every read of the storage key fails here, as on a
// device whose keystore does not answer.
@RunWith(RobolectricTestRunner.class)
public class StorageKeyTest {

    @Before
    public void freshProcess() {
        ShadowZalneRenNative.freshProcess();
    }

    @Test
    public void fourthFailedRoundResolvesWithoutKey() throws Exception {
        String dir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();

        // One round is four tries with pauses of 250, 500 and 1000 ms between them.
        long started = System.nanoTime();
        String reply = ZalneRenNative.INSTANCE.accountInit(dir);
        assertTrue(System.nanoTime() - started >= 1_750_000_000L);
        assertEquals(1, AppState.storageKeyFailures);
        assertFalse(AppState.storageKeyResolved);
        assertTrue(new JSONObject(reply).getJSONObject("result").getBoolean("key_pending"));

        // Within 30 s of a failed round the keystore is not asked again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        ZalneRenNative.INSTANCE.accountInit(dir);
        assertEquals(1, AppState.storageKeyFailures);

        for (int round = 2; round <= 3; round++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            ZalneRenNative.INSTANCE.accountInit(dir);
            assertEquals(round, AppState.storageKeyFailures);
            assertFalse(AppState.storageKeyResolved);
        }

        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        reply = ZalneRenNative.INSTANCE.accountInit(dir);
        assertEquals(4, AppState.storageKeyFailures);
        assertTrue(AppState.storageKeyResolved);
        assertNull(AppState.storageKey);
        assertFalse(new JSONObject(reply).getJSONObject("result").getBoolean("key_pending"));
    }
}
