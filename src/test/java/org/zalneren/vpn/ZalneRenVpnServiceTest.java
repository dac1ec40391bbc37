package org.zalneren.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.CallRoomManager;
import unnamed.TunnelHelper;

// The service's jobs as its intents start them, against the native core's stand-in.
@RunWith(RobolectricTestRunner.class)
public class ZalneRenVpnServiceTest {
    private Application app;
    /**
     * Set by start; a test that destroys the service itself sets it to null, so stop skips it.
     */
    private ServiceController<ZalneRenVpnService> controller;

    @Before
    public void signIn() throws Exception {
        ShadowZalneRenNative.freshProcess();
        ShadowVpnServiceBuilder.reset();
        // These static fields outlive a test, so they are reset here; otherwise one test's state
        // or error could pass for another's.
        ZalneRenVpnService.state = "disconnected";
        ZalneRenVpnService.lastError = null;
        ZalneRenVpnService.lastErrorKind = null;
        ZalneRenVpnService.lastRefusal = null;
        ZalneRenVpnService.connectedObfuscation = null;
        ZalneRenVpnService.connectedRelay = null;
        app = RuntimeEnvironment.getApplication();
        // Every test starts signed in; a test that needs otherwise undoes it, as the retry test
        // does by logging out.
        ZalneRenNative.INSTANCE.accountInit(app.getFilesDir().getAbsolutePath());
        ZalneRenNative.INSTANCE.accountRequest("register", "{\"login\":\"anna\",\"password\":\"kvas\"}");
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void connectWithAConfigBuildsTheTunnelThatTheCoreRuns() throws Exception {
        // Gives the account a paid subscription, which the connect tests need; a negative value is
        // used below for a lapsed one.
        ShadowZalneRenNative.payForTests(30);
        // The config comes from the core's own accountPrepare, as the app would pass it on.
        String config = preparedConfig();

        ZalneRenVpnService service = start(new Intent(ZalneRenVpnService.ACTION_CONNECT).putExtra("config", config));
        await("connected", () -> "connected".equals(ZalneRenVpnService.state));

        assertNotNull(service.descriptor);
        ShadowVpnServiceBuilder.Tunnel tunnel = ShadowVpnServiceBuilder.last();
        JSONObject c = new JSONObject(config);
        // Each tunnel address is a single-host route taken from the config: /32 for IPv4, /128 for
        // IPv6.
        assertTrue(tunnel.addresses.contains(c.getString("tunnel_ipv4") + "/32"));
        assertTrue(tunnel.addresses.contains(c.getString("tunnel_ipv6") + "/128"));
        assertEquals(Arrays.asList("10.64.0.1"), tunnel.dnsServers);
        assertEquals("none", ZalneRenVpnService.connectedObfuscation);
        assertEquals("relay-1", ZalneRenVpnService.connectedRelay);
        assertTrue(new JSONObject(ZalneRenNative.INSTANCE.stats()).getBoolean("running"));
        // A connect also records that the tunnel is wanted, which an auto-connect reads later.
        assertTrue(TunnelHelper.isWanted(app));
    }

    @Test
    public void disconnectStopsTheCoreAndClosesTheTunnel() throws Exception {
        ShadowZalneRenNative.payForTests(30);
        ZalneRenVpnService service = start(new Intent(ZalneRenVpnService.ACTION_CONNECT).putExtra("config", preparedConfig()));
        await("connected", () -> "connected".equals(ZalneRenVpnService.state));

        // startId 2 delivers the disconnect to the running service; the asserts follow with no
        // await, so it is handled within this call.
        controller.withIntent(new Intent(ZalneRenVpnService.ACTION_DISCONNECT)).startCommand(0, 2);

        assertEquals("disconnected", ZalneRenVpnService.state);
        assertNull(service.descriptor);
        assertFalse(new JSONObject(ZalneRenNative.INSTANCE.stats()).getBoolean("running"));
        // Disconnecting clears the wanted flag, so a later auto-connect leaves the tunnel down.
        assertFalse(TunnelHelper.isWanted(app));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void autoConnectWhenWantedPreparesTheConfigAndConnects() throws Exception {
        ShadowZalneRenNative.payForTests(30);
        TunnelHelper.setWanted(app, true);

        // No config extra is given, so the service has to prepare the config itself before it
        // connects.
        ZalneRenVpnService service = start(new Intent(ZalneRenVpnService.ACTION_AUTOCONNECT)
                .putExtra("org.zalneren.vpn.BRING_BACK", false));
        await("connected", () -> "connected".equals(ZalneRenVpnService.state));

        assertNotNull(service.descriptor);
        assertNotNull(ShadowVpnServiceBuilder.last());
    }

    @Test
    public void autoConnectWhenNotWantedLeavesTheTunnelDown() {
        ShadowZalneRenNative.payForTests(30);
        TunnelHelper.setWanted(app, false);

        ZalneRenVpnService service = start(new Intent(ZalneRenVpnService.ACTION_AUTOCONNECT)
                .putExtra("org.zalneren.vpn.BRING_BACK", false));

        assertEquals("disconnected", ZalneRenVpnService.state);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(ShadowVpnServiceBuilder.last());
        // When the tunnel is not wanted, the auto-connect records off_boot in the tunnel
        // preferences.
        assertTrue(app.getSharedPreferences("zalneren-tunnel", 0).getBoolean("off_boot", false));
    }

    @Test
    public void aCallWayBondsASecondRoomBesideTheMainCall() throws Exception {
        ShadowZalneRenNative.payForTests(30);
        // On a known white list the core puts the call way first.
        ZalneRenNative.INSTANCE.accountHintWhitelist(true);
        ZalneRenVpnService service = start(new Intent(ZalneRenVpnService.ACTION_CONNECT).putExtra("config", preparedConfig()));
        // Waits on the joined rooms rather than on state, since the second room is joined only
        // after the main connect.
        await("bonded", () -> service.getCallBoost() != null && !service.getCallBoost().joinedRooms.isEmpty());

        assertEquals("video", ZalneRenVpnService.connectedObfuscation);
        // The bonded room differs from the main call's current room.
        assertFalse(service.getCallBoost().joinedRooms.contains(CallRoomManager.currentRoomId));
    }

    @Test
    public void appsChangedRebuildsTheTunnelWithTheNewDirectApps() throws Exception {
        ShadowZalneRenNative.payForTests(30);
        PackageInfo bank = new PackageInfo();
        bank.packageName = "com.example.bank";
        shadowOf(app.getPackageManager()).installPackage(bank);
        // The bank app is marked direct before the connect, yet the first tunnel does not exclude
        // it, as the next assert shows.
        app.getSharedPreferences("zalneren_app_routes", 0).edit().putString("com.example.bank", "direct").commit();
        ZalneRenVpnService service = start(new Intent(ZalneRenVpnService.ACTION_CONNECT).putExtra("config", preparedConfig()));
        await("connected", () -> "connected".equals(ZalneRenVpnService.state));
        assertFalse(ShadowVpnServiceBuilder.last().disallowedApps.contains("com.example.bank"));

        // The apps-changed intent names the bank under the CORE extra, and that triggers the
        // rebuild.
        controller.withIntent(new Intent(ZalneRenVpnService.ACTION_APPS_CHANGED)
                .putStringArrayListExtra("org.zalneren.vpn.CORE", new ArrayList<>(Arrays.asList("com.example.bank"))))
                .startCommand(0, 2);
        // Moves the main looper's clock past the check's delay before waiting on the rebuilt
        // tunnel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await("rebuilt", () -> ShadowVpnServiceBuilder.last().disallowedApps.contains("com.example.bank")
                && "connected".equals(ZalneRenVpnService.state));

        // The core's config now lists the app under direct_apps too.
        assertTrue(new JSONObject(service.getLadderConfig()).getJSONArray("direct_apps").toString().contains("com.example.bank"));
    }

    @Test
    public void aLapsedSubscriptionRefusesAnAutomaticStartWithoutRetry() {
        TunnelHelper.setWanted(app, true);

        // A negative payment leaves the subscription lapsed.
        ShadowZalneRenNative.payForTests(-1);

        ZalneRenVpnService service = start(new Intent(ZalneRenVpnService.ACTION_AUTOCONNECT));
        await("refused", () -> "error".equals(ZalneRenVpnService.state));

        assertEquals("subscription_inactive", ZalneRenVpnService.lastErrorKind);
        assertTrue(ZalneRenVpnService.lastError.startsWith("Срок подписки истёк"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A refusal sets no retry alarm, unlike the failure in
        // aFailureOutsideTheRefusalsIsRetried.
        assertFalse(retryAlarmSet());
        assertNull(ShadowVpnServiceBuilder.last());
    }

    @Test
    public void aRefusedAutomaticStartLeavesNoWatchdogToTellOfADeath() {
        // Never paid: the core refuses an automatic start.
        TunnelHelper.setWanted(app, true);
        start(new Intent(ZalneRenVpnService.ACTION_AUTOCONNECT));
        await("refused", () -> "error".equals(ZalneRenVpnService.state));
        // The service is destroyed here, before the alarms ring; the field is then nulled so stop
        // does not destroy it again.
        controller.destroy();
        controller = null;

        // The watchdog's alarm, if set, rings: its receiver runs the check.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Only an alarm whose PendingIntent equals the watchdog's own runs the check.
            if (TunnelWatchdog.alarm(app).equals(alarm.operation)) TunnelWatchdog.runCheck(app);
        }

        // The check posted no notification with id 7315, and the wanted flag stays set.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7315));
        assertTrue(TunnelHelper.isWanted(app));
    }

    @Test
    public void aLapsedSubscriptionLetsAUsersTapGoAhead() throws Exception {
        ShadowZalneRenNative.payForTests(-1);

        // Even with a lapsed subscription, this direct prepare succeeds, yields ways and records
        // no refusal.
        JSONObject prepared = new JSONObject(TunnelHelper.prepareAccount(app, "", true));

        assertTrue(prepared.getBoolean("ok"));
        assertTrue(prepared.getJSONObject("result").has("ways"));
        assertNull(ZalneRenVpnService.lastRefusal);
    }

    @Test
    public void aFailureOutsideTheRefusalsIsRetried() {
        // Logging out makes the automatic start fail in a way that is not a refusal, and it is
        // reported as service_panic.
        ZalneRenNative.INSTANCE.accountRequest("logout", "{}");
        TunnelHelper.setWanted(app, true);

        ZalneRenVpnService service = start(new Intent(ZalneRenVpnService.ACTION_AUTOCONNECT));
        await("failed", () -> "error".equals(ZalneRenVpnService.state));

        assertNull(ZalneRenVpnService.lastRefusal);
        assertEquals("service_panic", ZalneRenVpnService.lastErrorKind);
        // Unlike a refusal, this failure leaves the service running and sets a retry alarm.
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(retryAlarmSet());
    }

    @Test
    public void anAttemptWhoseCoreDoesNotComeOffIn110sIsAborted() throws Exception {
        ShadowZalneRenNative.payForTests(30);
        String config = preparedConfig();
        // The core stays busy while this test holds the stand-in's lock, so stopping it does not
        // return on the ladder's thread.
        Field lock = ShadowZalneRenNative.class.getDeclaredField("LOCK");
        lock.setAccessible(true);
        Thread[] waiting;
        // While this block holds the lock, any core call that needs it blocks.
        synchronized (lock.get(null)) {
            start(new Intent(ZalneRenVpnService.ACTION_CONNECT).putExtra("config", config));
            // After 109 s the attempt is still connecting; one more second reaches the 110 s limit
            // and aborts it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(109));
            assertEquals("connecting", ZalneRenVpnService.state);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            assertEquals("error", ZalneRenVpnService.state);
            assertEquals("attempt_aborted", ZalneRenVpnService.lastErrorKind);
            // Blocked threads are collected while the lock is still held, so they are the ones
            // waiting on it; they are joined after it is released.
            waiting = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getState() == Thread.State.BLOCKED).toArray(Thread[]::new);
        }
        // The service's start-up thread waited for the core too: it ends before the next test
        // begins, or its late accountInit would load this test's data dir there.
        for (Thread thread : waiting) {
            // Each join is bounded to 10 s, so a stuck thread cannot hang the run.
            thread.join(10_000L);
        }
    }

    // The config the core prepares for the signed-in account, as the bridge hands it on.
    private String preparedConfig() throws Exception {
        // The core wraps the config in "result"; only that object is handed to the service.
        return new JSONObject(ZalneRenNative.INSTANCE.accountPrepare("")).getJSONObject("result").toString();
    }

    /**
     * True if any scheduled alarm's saved intent has ACTION_RETRY_ALARM; alarms with no operation
     * are skipped.
     */
    private boolean retryAlarmSet() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && ZalneRenVpnService.ACTION_RETRY_ALARM.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
    }

    private ZalneRenVpnService start(Intent intent) {
        // The first command uses startId 1; later commands in the tests use 2.
        controller = Robolectric.buildService(ZalneRenVpnService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    // The ladder runs on its own threads and posts back to the main looper.
    private static void await(String what, BooleanSupplier done) {
        // A 20 s limit on System.currentTimeMillis, after which the test fails, showing the
        // service's state and last error.
        long until = System.currentTimeMillis() + 20_000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > until) {
                fail("not " + what + ": " + ZalneRenVpnService.state + " " + ZalneRenVpnService.lastError);
            }
            // Runs the tasks already posted to the main looper without moving its clock; the 10 ms
            // sleep gives the worker threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
