/*
 * Follows the self-update path: downloadUpdate against a local UpdateServer while a DownloadDriver
 * thread runs, installApk handing a FileProvider URI to the installer once the window is resumed,
 * the installer's result broadcast and its records in zalneren_self_update, and lastKnownUpdate's
 * version comparison. start() resets the native shadow, the storage-key statics and the static
 * pendingIntent, and keeps the activity controller so a test can pause and resume the window.
 * installResult fakes the broadcast a PackageInstaller session sends, delivers it and runs the
 * main looper so its effects can be checked at once.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ChannelCalls.await;
import static unnamed.ChannelCalls.call;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import com.zalneren.zalneren_app.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.zalneren.update.DownloadDriver;
import org.zalneren.update.UpdateServer;
import org.zalneren.vpn.ShadowZalneRenNative;

// Issue 10: the self-update job through the channel and the installer's result broadcast.
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    /**
     * Kept so that the install test can pause the window before the call and resume it afterwards.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        ShadowZalneRenNative.reset();
        // The storage key stands resolved without a key (the native tests cover the key itself).
        AppState.storageKeyResolved = true;
        AppState.storageKey = null;
        // The parked install intent is static, so one test's intent would otherwise launch at
        // another test's resume.
        MainActivity.pendingIntent = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        MainActivity.pendingIntent = null;
    }

    @Test
    public void downloadUpdateFetchesAcceptsAndAdoptsTheServedRelease() throws Exception {
        byte[] apk = "ZalneRen 1.0.1".getBytes(StandardCharsets.UTF_8);
        // The server offers release 1.0.1 with these bytes; the finally block interrupts the
        // driver thread and stops the server, so neither outlives the test.
        UpdateServer server = new UpdateServer("1.0.1", apk);
        server.start();
        Thread driver = DownloadDriver.startBackground(activity);
        try {
            call(activity, "accountInit", null);
            JSONObject reply = new JSONObject((String) call(activity, "downloadUpdate", null));

            // The download is saved as updates/zalneren-<version>.apk under the files directory,
            // with exactly the served bytes.
            File expected = new File(activity.getFilesDir(), "updates/zalneren-1.0.1.apk");
            assertEquals(reply.toString(), expected.getAbsolutePath(), reply.getJSONObject("result").getString("path"));
            assertArrayEquals(apk, Files.readAllBytes(expected.toPath()));
            // The release the core accepted is remembered, and the APK came through the system loader.
            String release = activity.getSharedPreferences("zalneren_update_watch", 0).getString("last_release", "{}");
            assertEquals("1.0.1", new JSONObject(release).getString("version"));
            ShadowDownloadManager loader = shadowOf(activity.getSystemService(DownloadManager.class));
            // Exactly one download-manager request was made for this update.
            assertEquals(1, loader.getRequestCount());
        } finally {
            driver.interrupt();
            server.stop();
        }
    }

    @Test
    public void installApkGivesTheProviderUriAndWaitsForTheWindow() throws Exception {
        // The file lies under files/updates, which the update provider serves as the "updates"
        // root of its URIs.
        File apk = new File(activity.getFilesDir(), "updates/zalneren-1.0.1.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        // Paused, the window cannot start the installer, so installApk only parks the intent and
        // posts notification 7312.
        controller.pause();

        assertEquals(Boolean.TRUE, call(activity, "installApk", new JSONObject().put("path", apk.getPath())));

        Intent install = MainActivity.pendingIntent;
        assertNotNull(install);
        Uri uri = install.getData();
        assertEquals("content://com.zalneren.zalneren_app.updates/updates/zalneren-1.0.1.apk", uri.toString());
        // Reading the URI back through the content resolver gives the same three bytes, so the
        // provider maps the URI to this file.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals("zalneren_updates", shadowOf(notifications).getNotification(7312).getChannelId());

        controller.resume();
        ShadowActivity window = shadowOf(activity);
        ShadowActivity.IntentForResult[] started = {null};
        // The launch's own notification permission request (4218) came first.
        assertTrue(await(() -> {
            ShadowActivity.IntentForResult next = window.getNextStartedActivityForResult();
            started[0] = next != null && next.requestCode == 4219 ? next : started[0];
            return started[0] != null;
        }));
        assertEquals(uri, started[0].intent.getData());
        // Starting the installer clears the parked intent and cancels its notice.
        assertNull(MainActivity.pendingIntent);
        assertNull(shadowOf(notifications).getNotification(7312));
    }

    @Test
    public void askedSessionIsKeptAmongTheLastEightUntilItSucceeds() throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences("zalneren_self_update", 0);
        // asked_sessions is a comma list that holds at most eight session ids.
        prefs.edit().putString("asked_sessions", "1,2,3,4,5,6,7,8").commit();

        // A pending-user-action result for session 9 posts notice 7312 and adds 9, dropping the
        // oldest entry: "1,…,8" becomes "2,…,9".
        installResult(PackageInstaller.STATUS_PENDING_USER_ACTION, 9, false, null);
        assertEquals("2,3,4,5,6,7,8,9", prefs.getString("asked_sessions", ""));
        assertNotNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7312));

        // Success for session 9 removes it and leaves the other seven in order.
        installResult(PackageInstaller.STATUS_SUCCESS, 9, false, null);
        assertEquals("2,3,4,5,6,7,8", prefs.getString("asked_sessions", ""));
    }

    @Test
    public void abortAfterAPromptIsLeftAloneAndARefusedSilentInstallAsks() throws Exception {
        File apk = new File(activity.getFilesDir(), "updates/zalneren-1.0.1.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        SharedPreferences prefs = activity.getSharedPreferences("zalneren_self_update", 0);
        // Session 5 counts as one where the person was already asked.
        prefs.edit().putString("asked_sessions", "5").commit();
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        List<Integer> sessions = new ArrayList<>();
        // Records the id of each session created, so the test can find the one opened after the
        // refusal.
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override
            public void onCreated(int sessionId) {
                sessions.add(sessionId);
            }

            @Override
            public void onBadgingChanged(int sessionId) {
            }

            @Override
            public void onActiveChanged(int sessionId, boolean active) {
            }

            @Override
            public void onProgressChanged(int sessionId, float progress) {
            }

            @Override
            public void onFinished(int sessionId, boolean success) {
            }
        });

        // An abort of an already-asked session only drops it from the list and does not mark
        // silent installs as refused.
        installResult(PackageInstaller.STATUS_FAILURE_ABORTED, 5, true, apk.getPath());
        assertEquals("", prefs.getString("asked_sessions", ""));
        assertFalse(prefs.getBoolean("silent_refused", false));

        // An abort of a silent session that was never asked sets silent_refused and opens a new
        // session that asks the person.
        installResult(PackageInstaller.STATUS_FAILURE_ABORTED, 6, true, apk.getPath());
        assertTrue(prefs.getBoolean("silent_refused", false));
        // The new session's result comes back marked as one that asks the person.
        PendingIntent[] done = {null};
        // FLAG_NO_CREATE only finds a broadcast already created with the session id as request
        // code; PendingIntent matching ignores extras, so the lookup needs only the action and
        // package.
        assertTrue(await(() -> sessions.size() == 1 && (done[0] = PendingIntent.getBroadcast(activity, sessions.get(0),
                new Intent("org.zalneren.vpn.INSTALL_RESULT").setPackage(activity.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)) != null));
        // The default of true makes a missing extra fail the check.
        assertFalse(shadowOf(done[0]).getSavedIntent().getBooleanExtra("org.zalneren.vpn.INSTALL_SILENT", true));
        assertEquals(apk.getPath(), shadowOf(done[0]).getSavedIntent().getStringExtra("org.zalneren.vpn.INSTALL_PATH"));
    }

    @Test
    public void lastKnownUpdateAnswersOnlyAStrictlyNewerRelease() throws Exception {
        SharedPreferences watch = activity.getSharedPreferences("zalneren_update_watch", 0);
        watch.edit().putString("last_release", "{\"version\":\"1.0.10\"}").commit();
        // The release stored as 1.0.10 is newer than the running 1.0.0, and the reply names the
        // running version.
        JSONObject newer = new JSONObject((String) call(activity, "lastKnownUpdate", null));
        assertEquals("1.0.0", newer.getString("current_version"));

        watch.edit().putString("last_release", "{\"version\":\"1.0\"}").commit();
        // "1.0" is not newer than 1.0.0, and 0.9.12 is older, so both get a null reply.
        assertNull(call(activity, "lastKnownUpdate", null));
        watch.edit().putString("last_release", "{\"version\":\"0.9.12\"}").commit();
        assertNull(call(activity, "lastKnownUpdate", null));
    }

    // The broadcast the PackageInstaller session sends back, with the extras installPackage sets.
    private void installResult(int status, int session, boolean silent, String path) throws Exception {
        // Path may be null, as in the first test that uses this helper; the CONFIRM_INSTALL intent
        // stands in EXTRA_INTENT for the screen a pending-user-action result would open.
        Intent result = new Intent("org.zalneren.vpn.INSTALL_RESULT").setPackage(activity.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra("org.zalneren.vpn.INSTALL_SESSION", session)
                .putExtra("org.zalneren.vpn.INSTALL_SILENT", silent)
                .putExtra("org.zalneren.vpn.INSTALL_PATH", path)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        activity.sendBroadcast(result);
        // Delivers the broadcast on the main looper before the caller checks the preferences.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
