/*
 * Exercises the app's background work under Robolectric without the Flutter UI: boot and
 * package-replaced broadcasts to BootReceiver, UpdateNotifier's update check, the TunnelWatchdog
 * alarm and ReportThrottle. The tests share static state, so start resets the native shadow,
 * presets the storage key as resolved with no key, and clears the throttle's timestamps.
 * Broadcasts go through deliver, which sends the intent, runs the main looper, finds the receiver
 * and waits for its goAsync result. Outcomes are read from SharedPreferences, started services and
 * notifications posted under fixed ids.
 */
package org.zalneren.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ChannelCalls.await;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.AppState;
import unnamed.NetworkAvailableCallback;
import unnamed.ReportThrottle;
import unnamed.UpdateNotifier;

// Issue 11: the app's work beside the bridge: BootReceiver, the background update check with its
// notifications, the death watchdog and the report throttle.
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void start() {
        ShadowZalneRenNative.reset();
        // Presets the storage key state to resolved with no key before any receiver or job runs.
        AppState.storageKeyResolved = true;
        AppState.storageKey = null;
        // lastReported is static, so without clearing it a reason reported in an earlier test
        // would still be throttled here.
        ReportThrottle.lastReported.clear();
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
    }

    @Test
    public void bootChecksForeignVpnThenConsentThenStartsTheService() throws Exception {
        SharedPreferences tunnel = app.getSharedPreferences("zalneren-tunnel", 0);
        SharedPreferences reports = app.getSharedPreferences("zalneren_exit_reports", 0);
        // With wanted set, the boot receiver goes on to its checks instead of leaving the tunnel
        // down.
        tunnel.edit().putBoolean("wanted", true).commit();

        // A foreign VPN answers the probe, so no service starts and the reason lands in the exit
        // reports.
        broadcast(Intent.ACTION_BOOT_COMPLETED, true);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(reports.getAll().toString(), reports.getAll().toString().contains("чужой VPN"));

        // A non-null prepare intent means VPN consent is still missing, so the receiver only
        // reports it and posts notification 7315.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED, false);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(reports.getAll().toString().contains("согласия на VPN нет"));
        assertEquals("VPN не включился после обновления",
                shadowOf(shadowOf(notifications).getNotification(7315)).getContentTitle());

        // A null prepare result means consent is given, so the service starts; the default true in
        // getBooleanExtra makes a missing BRING_BACK extra fail the check.
        ShadowVpnService.setPrepareResult(null);
        broadcast(Intent.ACTION_BOOT_COMPLETED, false);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("org.zalneren.vpn.AUTOCONNECT", started.getAction());
        assertFalse(started.getBooleanExtra("org.zalneren.vpn.BRING_BACK", true));

        // After an update a tunnel that was not wanted stays down, before any other check.
        tunnel.edit().putBoolean("wanted", false).commit();
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED, false);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void updateCheckRunsOncePerTwentyMinutesAndAgainSoonAfterAFailure() {
        SharedPreferences watch = app.getSharedPreferences("zalneren_update_watch", 0);
        // Taken before the call so the stamp can be bounded from below.
        long before = System.currentTimeMillis();

        // No update server answers: the check fails and is due again in two minutes.
        UpdateNotifier.INSTANCE.runUpdateCheck(app, "фоновая задача", false);
        long stamp = watch.getLong("looked_at", 0);
        // A failed check backdates looked_at by 1,080,000 ms of the 1,200,000 ms period, leaving
        // 120,000 ms (two minutes) until it is due; so the stamp lies between before and now, each
        // minus 1,080,000.
        assertTrue(stamp >= before - 1_080_000L && stamp <= System.currentTimeMillis() - 1_080_000L);
        assertEquals(1, watch.getInt("check_failed_count", 0));

        // Run again at once: the check is not yet due, so neither the stamp nor the failure count
        // moves.
        UpdateNotifier.INSTANCE.runUpdateCheck(app, "фоновая задача", false);
        assertEquals(stamp, watch.getLong("looked_at", 0));
        assertEquals(1, watch.getInt("check_failed_count", 0));

        // Moving looked_at 1,200,000 ms (twenty minutes) back makes the check due, and its second
        // failure raises the count to 2.
        watch.edit().putLong("looked_at", System.currentTimeMillis() - 1_200_000L).commit();
        UpdateNotifier.INSTANCE.runUpdateCheck(app, "фоновая задача", false);
        assertEquals(2, watch.getInt("check_failed_count", 0));
    }

    @Test
    public void subscriptionChangeAndSupportReplyArePosted() throws Exception {
        ZalneRenNative.INSTANCE.accountInit(app.getFilesDir().getAbsolutePath());
        ZalneRenNative.INSTANCE.accountRequest("register", "{\"login\":\"anna\",\"password\":\"kvas\"}");
        // The first reading (unpaid) is kept silently.
        UpdateNotifier.INSTANCE.runUpdateCheck(app, "фоновая задача", true);
        // 7313 is the account notification and 4711 the support one, as the later assertions show;
        // neither is posted after the first reading.
        assertNull(shadowOf(notifications).getNotification(7313));
        assertNull(shadowOf(notifications).getNotification(4711));

        // Changes the subscription and queues a support reply in the native shadow, so the next
        // check has both to post.
        ShadowZalneRenNative.payForTests(30);
        ShadowZalneRenNative.supportReplyForTests("Проверили, всё работает");
        UpdateNotifier.INSTANCE.runUpdateCheck(app, "фоновая задача", true);

        Notification account = shadowOf(notifications).getNotification(7313);
        assertEquals("zalneren_account", account.getChannelId());
        assertEquals("Подписка действует", shadowOf(account).getContentTitle());
        Notification support = shadowOf(notifications).getNotification(4711);
        assertEquals("zalneren_support", support.getChannelId());
        assertEquals("Ответила поддержка", shadowOf(support).getContentTitle());
        assertEquals("Проверили, всё работает", shadowOf(support).getContentText());
        // The support notification's tap intent carries the support target in org.zalneren.open.
        assertEquals("support", shadowOf(support.contentIntent).getSavedIntent().getStringExtra("org.zalneren.open"));
    }

    @Test
    public void watchdogTellsOfAKilledTunnelOnlyWhileItIsWanted() throws Exception {
        // The alarm's PendingIntent is unwrapped to its saved intent so the test can deliver it
        // like any broadcast.
        Intent alarm = shadowOf(TunnelWatchdog.alarm(app)).getSavedIntent();
        // wanted is not set yet, so a killed tunnel goes unreported.
        deliver(alarm, TunnelWatchdog.class, false);
        assertNull(shadowOf(notifications).getNotification(7315));

        app.getSharedPreferences("zalneren-tunnel", 0).edit().putBoolean("wanted", true).commit();
        deliver(alarm, TunnelWatchdog.class, false);
        assertEquals("VPN остановлен системой", shadowOf(shadowOf(notifications).getNotification(7315)).getContentTitle());
    }

    @Test
    public void reportThrottleLetsAReasonThroughOnceInTenMinutes() throws Exception {
        ZalneRenNative.INSTANCE.accountInit(app.getFilesDir().getAbsolutePath());
        ZalneRenNative.INSTANCE.accountRequest("register", "{\"login\":\"owner\",\"password\":\"kvas\"}");

        assertTrue(ReportThrottle.reportOnce(app, "vpn_permission_denied", "отказ в разрешении"));
        // Same reason again within ten minutes: only the first call passes.
        assertFalse(ReportThrottle.reportOnce(app, "vpn_permission_denied", "отказ в разрешении"));
        // A failed download is throttled by the leading part of its message.
        assertTrue(ReportThrottle.reportOnce(app, "update_download_failed", "установка: сбой"));
        assertFalse(ReportThrottle.reportOnce(app, "update_download_failed", "установка: другой сбой"));
        // A different leading part of the message is a separate key, so it passes right after the
        // throttled one.
        assertTrue(ReportThrottle.reportOnce(app, "update_download_failed", "закачка (кнопка): сбой"));
        // 600,001 ms is one millisecond past the ten-minute window of 600,000 ms, so the reason is
        // let through again.
        ReportThrottle.lastReported.put("vpn_permission_denied", System.currentTimeMillis() - 600_001L);
        assertTrue(ReportThrottle.reportOnce(app, "vpn_permission_denied", "отказ в разрешении"));

        // The four reports reach the core, which tells its owner.
        assertTrue(await(() -> ownerHeadline().startsWith("сбоев за час: 4")));
    }

    private static String ownerHeadline() {
        try {
            // Asks the core for its owner's alert; a JSON error becomes an AssertionError because
            // a checked exception cannot leave the lambda given to await.
            return new JSONObject(ZalneRenNative.INSTANCE.accountRequest("owner_alert", "{}")).optString("headline");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private void broadcast(String action, boolean foreignVpn) throws Exception {
        deliver(new Intent(action).setPackage(app.getPackageName()), BootReceiver.class, foreignVpn);
    }

    // Delivers a broadcast to the receiver of that class and waits until its goAsync work has finished; with
    // foreignVpn the system reports a VPN network to the receiver's probe.
    private void deliver(Intent intent, Class<? extends BroadcastReceiver> to, boolean foreignVpn) throws Exception {
        app.sendBroadcast(intent);
        // Idling the main looper lets the queued broadcast reach its receiver before the receiver
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        BroadcastReceiver receiver = shadowOf(app).getRegisteredReceivers().stream()
                .map(wrapper -> wrapper.broadcastReceiver).filter(to::isInstance).findFirst().get();
        // The original pending result is the one goAsync took; its future completes when the
        // receiver calls finish.
        ShadowBroadcastPendingResult result = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
        if (foreignVpn) {
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            // The receiver registers its probe callback on its own schedule, so the test waits
            // until one appears before answering it.
            assertTrue(await(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty()));
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                if (callback instanceof NetworkAvailableCallback) {
                    // Only NetworkAvailableCallback instances are handed network 101; other
                    // registered callbacks are left alone.
                    callback.onAvailable(ShadowNetwork.newInstance(101));
                }
            }
        }
        // get throws if the receiver has not finished within ten seconds, and a null result fails
        // the assertion.
        assertNotNull(result.getFuture().get(10, TimeUnit.SECONDS));
    }
}
