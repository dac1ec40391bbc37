/*
 * Drives MainActivity's method channel the way the Flutter side does, through ChannelCalls.call
 * and errorOf, and checks each reply against what the call leaves behind: shared preferences,
 * activities and services started, notifications, the clipboard and static fields. Each test gets
 * a fresh activity whose launch intent carries org.zalneren.open=support. start() first resets the
 * native shadow, the storage-key statics and the report throttle, and stop() puts back the service
 * and poll statics, because static fields outlive one activity and would leak from test to test.
 * System state such as the manufacturer, battery exemption or installed packages is set through
 * Robolectric shadows before the call that reads it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ChannelCalls.call;
import static unnamed.ChannelCalls.errorOf;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.zalneren.zalneren_app.MainActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowVpnService;
import org.zalneren.vpn.ShadowZalneRenNative;
import org.zalneren.vpn.ZalneRenVpnService;

// Issue 5: each bridge job of jobs.md §1 through the app's method channel (J1 is the service's,
// J4 and sign-in the rooms' and native helpers'), then the rules the replies rest on.
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    /**
     * Built anew for every test in start(), so nothing a call stores on the activity carries into
     * the next test.
     */
    private MainActivity activity;

    @Before
    public void start() {
        // The native shadow keeps its state in statics, so without this reset an earlier test's
        // calls would still be visible here.
        ShadowZalneRenNative.reset();
        // The key state is set to resolved with no key, so every test starts from the same key
        // state instead of whatever the previous test left in these statics.
        AppState.storageKeyResolved = true;
        AppState.storageKey = null;
        // Emptied so that j7's containsKey check can only pass on a report made during that test.
        ReportThrottle.lastReported.clear();
        // The extra set here is what j9 reads back: takeLaunchAction answers "support" once and
        // null after that.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("org.zalneren.open", "support")).setup().get();
    }

    @After
    public void stop() {
        // Tests such as alwaysOnHint set the service state and live reference, and copySecret sets
        // lastPollTime; left as they are, a later test in the same JVM would see a connected
        // service or a pending wipe.
        ZalneRenVpnService.state = "disconnected";
        ZalneRenVpnService.live = null;
        MainActivity.lastPollTime = 0L;
    }

    @Test
    public void j2AppsAreListedWithTheirRoutes() throws Exception {
        // A fake installed app with a fixed uid and a label; the first entry of installedApps is
        // expected to be this package.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "org.example.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        maps.applicationInfo.uid = 10000;
        maps.applicationInfo.nonLocalizedLabel = "Карты";
        shadowOf(activity.getPackageManager()).installPackage(maps);

        JSONArray apps = new JSONObject((String) call(activity, "installedApps", null)).getJSONArray("apps");
        assertEquals("{\"label\":\"Карты\",\"package\":\"org.example.maps\"}", apps.get(0).toString());
        // The core list passed here names the package, so it is routed direct with the reason
        // "российское (список)" and person false, which marks a route that came from the list and
        // not from the person's own choice.
        JSONObject routed = new JSONObject((String) call(activity, "installedAppRoutes",
                new JSONObject().put("core", new JSONArray().put("org.example.maps")))).getJSONArray("apps").getJSONObject(0);
        assertEquals("org.example.maps", routed.getString("package"));
        assertTrue(routed.getBoolean("direct"));
        assertEquals("российское (список)", routed.getString("why"));
        assertFalse(routed.getBoolean("person"));

        // The person's own direct choice is stored first so that the reset has an entry to remove
        // from zalneren_app_routes.
        call(activity, "appRouteSet", new JSONObject().put("package", "org.example.maps").put("route", "direct"));
        assertEquals(Boolean.TRUE, call(activity, "appRoutesReset", null));
        assertTrue(activity.getSharedPreferences("zalneren_app_routes", 0).getAll().isEmpty());
        // With no core list in the args and no stored choice, the app falls back to the tunnel
        // with the default reason.
        routed = new JSONObject((String) call(activity, "installedAppRoutes", null)).getJSONArray("apps").getJSONObject(0);
        assertFalse(routed.getBoolean("direct"));
        assertEquals("по умолчанию — в туннель", routed.getString("why"));
        // While the tunnel is down the service is not told about the app list.
        assertEquals(Boolean.TRUE, call(activity, "appsChanged", new JSONObject().put("core", new JSONArray())));
        // Null here shows that appsChanged replied TRUE without starting the VPN service.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void j3AccountPrepareAnswersTheCoresConfigToASignedInTap() throws Exception {
        call(activity, "accountInit", null);
        // Before any sign-in the prepare call is refused with the code login_required, as a JSON
        // reply and not as a channel error.
        JSONObject refused = new JSONObject((String) call(activity, "accountPrepare", null));
        assertEquals("login_required", refused.getString("code"));

        // The fields go over as a JSON string inside the args, not as a nested object.
        call(activity, "accountRequest", new JSONObject().put("request", "register")
                .put("fields", "{\"login\":\"anna\",\"password\":\"kvas\"}"));
        // Unpaid, but a person's own tap goes ahead.
        JSONObject prepared = new JSONObject((String) call(activity, "accountPrepare", new JSONObject().put("hostname", "relay-7")));
        assertTrue(prepared.getBoolean("ok"));
        // The hostname argument reaches the prepared config: the first way string carries
        // relay=relay-7.
        assertTrue(prepared.getJSONObject("result").getJSONArray("ways").getString(0).contains("relay=relay-7"));
    }

    @Test
    public void j5UpdateScreensAndThePickedFile() throws Exception {
        // With nothing downloading, the progress reply is ok with done and total both 0.
        assertEquals("1.0.0", call(activity, "appVersion", null));
        assertEquals("{\"ok\":true,\"result\":{\"done\":0,\"total\":0}}", call(activity, "downloadProgress", null));
        // canInstall follows the package manager's can-request-package-installs flag, false by
        // default and true once the shadow allows it.
        assertEquals(Boolean.FALSE, call(activity, "canInstall", null));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(Boolean.TRUE, call(activity, "canInstall", null));
        // The settings screen is opened for this package alone, given by its package: URI.
        assertEquals(Boolean.TRUE, call(activity, "openInstallPermission", null));
        Intent permission = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", permission.getAction());
        assertEquals("package:com.zalneren.zalneren_app", permission.getDataString());

        // A text file, not an APK, so the picked file must be rejected.
        File picked = new File(activity.getCacheDir(), "notes.txt");
        Files.write(picked.toPath(), "не приложение".getBytes("UTF-8"));
        Object[] reply = {null};
        // The first pickApk is sent without waiting, so it stays pending while the picker is open;
        // its reply lands in reply[0] through the lambda, which is why a one-element array holds
        // it.
        activity.engine.jni.send(BaseActivity.CHANNEL, java.nio.ByteBuffer.wrap(
                "{\"method\":\"pickApk\",\"args\":null}".getBytes("UTF-8")), answer -> reply[0] = Codecs.STANDARD.decodeEnvelope(answer));
        // A second pick while the first is still pending fails at once with the code "занято".
        assertEquals("занято", errorOf(activity, "pickApk", null));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Earlier activities started for a result are skipped until the document picker with
        // request code 4218 comes up.
        while (picker.requestCode != 4218 || !"android.intent.action.OPEN_DOCUMENT".equals(picker.intent.getAction())) {
            picker = shadowOf(activity).getNextStartedActivityForResult();
        }
        // Result code -1 is RESULT_OK, and the returned URI points to the text file written above.
        shadowOf(activity).receiveResult(picker.intent, -1, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(ChannelCalls.await(() -> reply[0] != null));
        // The rejection comes as an ok:false reply carrying the reason, not as a channel error
        // code.
        assertEquals("{\"ok\":false,\"error\":\"это не установочный файл приложения\"}", reply[0]);
    }

    @Test
    public void j6BatteryAndAutostartScreens() throws Exception {
        // batteryExempt mirrors the power manager's ignoring-battery-optimizations flag for this
        // package.
        assertEquals(Boolean.FALSE, call(activity, "batteryExempt", null));
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertEquals(Boolean.TRUE, call(activity, "batteryExempt", null));
        assertEquals(Boolean.TRUE, call(activity, "requestBatteryExemption", null));
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(activity).getNextStartedActivity().getAction());
        // Asked only while connected.
        assertEquals(Boolean.FALSE, call(activity, "batteryAskOnce", null));
        // Because nothing was asked, battery_exemption_asked stays unset, so the ask is still owed
        // for a later connection.
        assertFalse(activity.getSharedPreferences("zalneren_notices", 0).contains("battery_exemption_asked"));

        // The default emulated manufacturer has no vendor answer and autostart counts as allowed.
        assertNull(call(activity, "autostartVendor", null));
        assertEquals(Boolean.TRUE, call(activity, "autostartAllowed", null));
        // Once the manufacturer reads Xiaomi, the vendor is reported in lower case and the
        // settings screen opened lies in com.miui.securitycenter.
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals("xiaomi", call(activity, "autostartVendor", null));
        assertEquals(Boolean.TRUE, call(activity, "openAutostartSettings", null));
        assertEquals("com.miui.securitycenter", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void j6SystemStateAndLeakGuard() throws Exception {
        // On the default emulated device there is no TV, no other VPN and no blocking.
        assertEquals(Boolean.FALSE, call(activity, "isTv", null));
        assertEquals(Boolean.FALSE, call(activity, "otherVpn", null));
        assertEquals(Boolean.FALSE, call(activity, "blocking", null));
        // Without a live service the remembered answer stands until the system says off.
        activity.getSharedPreferences("zalneren-tunnel", 0).edit().putBoolean("locked_down", true).commit();
        // The stored locked_down value answers while ZalneRenVpnService.live is null.
        assertEquals(Boolean.TRUE, call(activity, "lockedDown", null));
        // Once the system setting says 0, that overrides the stored true.
        Settings.Secure.putInt(activity.getContentResolver(), "always_on_vpn_lockdown", 0);
        assertEquals(Boolean.FALSE, call(activity, "lockedDown", null));
        assertEquals(Boolean.TRUE, call(activity, "openVpnSettings", null));
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // The leak guard starts on and follows setLeakGuard's "on" flag.
        assertEquals(Boolean.TRUE, call(activity, "leakGuard", null));
        call(activity, "setLeakGuard", new JSONObject().put("on", false));
        assertEquals(Boolean.FALSE, call(activity, "leakGuard", null));
        // A missing "on" turns it back on.
        call(activity, "setLeakGuard", new JSONObject());
        assertEquals(Boolean.TRUE, call(activity, "leakGuard", null));
    }

    @Test
    public void j7NotificationPermissionAndSettings() throws Exception {
        // The notification permission was requested at launch with request code 4218.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4218, asked.requestCode);
        // -1 is PERMISSION_DENIED; the denial is reported under the throttle key
        // notifications_denied.
        activity.onRequestPermissionsResult(4218, asked.requestedPermissions, new int[]{-1});
        assertTrue(ReportThrottle.lastReported.containsKey("notifications_denied"));

        // The reply stays TRUE after the denial above, so it does not come from that permission
        // result.
        assertEquals(Boolean.TRUE, call(activity, "notificationsEnabled", null));
        assertEquals(Boolean.TRUE, call(activity, "enableNotifications", null));
        // The settings intent names this package in the APP_PACKAGE extra, so the app's own
        // notification page opens.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));

        // Granted later: the update check runs at once.
        activity.onRequestPermissionsResult(4218, asked.requestedPermissions, new int[]{0});
        // The check marks its run with looked_at in zalneren_update_watch; await keeps running the
        // main looper for up to 10 s until it appears.
        SharedPreferences watch = activity.getSharedPreferences("zalneren_update_watch", 0);
        assertTrue(ChannelCalls.await(() -> watch.contains("looked_at")));
    }

    @Test
    public void j8SupportActiveShortensThePollAndTheNoticeClears() throws Exception {
        SharedPreferences support = activity.getSharedPreferences("zalneren_support", 0);
        // A look 180 000 ms (3 minutes) ago is too recent for a support poll in the normal mode.
        support.edit().putLong("looked_at", System.currentTimeMillis() - 180_000L).commit();
        assertFalse(SupportNotifier.shouldPollSupport(activity, true));
        assertEquals(Boolean.TRUE, call(activity, "supportActive", null));
        // supportActive sets active_until more than 86 000 000 ms (about 23.9 hours) ahead.
        assertTrue(support.getLong("active_until", 0) > System.currentTimeMillis() + 86_000_000L);
        // In the active mode the same 3-minute gap is enough for a poll.
        assertTrue(SupportNotifier.shouldPollSupport(activity, true));

        SupportNotifier.showSupportNotification(1, activity, "ответ");
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals(Boolean.TRUE, call(activity, "supportNoticeClear", null));
        // The support notice is posted under id 4711, and supportNoticeClear removes it.
        assertNull(shadowOf(notifications).getNotification(4711));
    }

    @Test
    public void j9LaunchActionOnceAndTheSecretCopy() throws Exception {
        assertEquals("support", call(activity, "takeLaunchAction", null));
        // The launch action is handed out once; the second take gets null.
        assertNull(call(activity, "takeLaunchAction", null));

        assertEquals(Boolean.TRUE, call(activity, "copySecret", new JSONObject().put("text", "ключ-123")));
        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("ключ-123", clip.getItemAt(0).getText().toString());
        // The clip carries a fixed label and the IS_SENSITIVE extra set to true.
        assertEquals("ZalneRen: ключ", clip.getDescription().getLabel().toString());
        assertTrue(clip.getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
        // Copying sets lastPollTime to elapsedRealtime + 90 000 ms; the emulated clock does not
        // move between the call and this read, so the sum matches exactly.
        assertEquals(SystemClock.elapsedRealtime() + 90_000L, MainActivity.lastPollTime);
        // The wipe runs after 90 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        // Once the looper has run 90 s, the wipe has reset lastPollTime to 0.
        assertEquals(0L, MainActivity.lastPollTime);
    }

    @Test
    public void testConfigExtraStartsTheTunnelOnlyOnADebugBuild() {
        // A null prepare result stands for VPN consent already given, so only the debug check can
        // stop the start.
        ShadowVpnService.setPrepareResult(null);
        Intent extra = new Intent().putExtra("test_config", "{\"ways\":[\"relay=test\"]}");
        // On a build without FLAG_DEBUGGABLE the test_config extra starts no service.
        activity.onNewIntent(extra);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        activity.onNewIntent(extra);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // On a debug build the extra starts the service with the CONNECT action and the config
        // passed on unchanged.
        assertEquals("org.zalneren.vpn.CONNECT", started.getAction());
        assertEquals("{\"ways\":[\"relay=test\"]}", started.getStringExtra("config"));
    }

    @Test
    public void missingArgumentsGetTheCodesErrors() throws Exception {
        // Each case fails before any work is done: an empty text, installApk without args, a
        // request without a "request" name, and a path to a missing file.
        assertEquals("нет текста", errorOf(activity, "copySecret", new JSONObject().put("text", "")));
        assertEquals("нет файла", errorOf(activity, "installApk", null));
        assertEquals("нет запроса", errorOf(activity, "accountRequest", new JSONObject().put("fields", "{}")));
        assertEquals("установщик", errorOf(activity, "installApk", new JSONObject().put("path", "/нет/такого.apk")));
    }

    @Test
    public void appRouteSetStoresOnlyDirectOrTunnel() throws Exception {
        SharedPreferences routes = activity.getSharedPreferences("zalneren_app_routes", 0);
        // Only "tunnel" and "direct" are kept; "auto" or a missing route removes the package's
        // entry, so after the last two calls the store is empty.
        call(activity, "appRouteSet", new JSONObject().put("package", "org.example.a").put("route", "tunnel"));
        call(activity, "appRouteSet", new JSONObject().put("package", "org.example.b").put("route", "direct"));
        assertEquals("tunnel", routes.getString("org.example.a", null));
        call(activity, "appRouteSet", new JSONObject().put("package", "org.example.a").put("route", "auto"));
        call(activity, "appRouteSet", new JSONObject().put("package", "org.example.b"));
        assertTrue(routes.getAll().isEmpty());
    }

    @Test
    public void networkErrorIsANullReplyOrAnErrorNamingTheLostService() {
        // A null reply counts as a network error, and so does an error response whose message is
        // one of those that name the lost service.
        assertTrue(MainActivity.isNetworkErrorResponse(null));
        for (String message : Arrays.asList("Нет связи с сервисом: тайм-аут", "сервер недоступен", "не ответил ни один адрес")) {
            assertTrue(message, MainActivity.isNetworkErrorResponse("{\"response\":\"error\",\"message\":\"" + message + "\"}"));
        }
        // A wrong-password error, a non-error response carrying the same text, and bare text that
        // is not JSON do not count.
        assertFalse(MainActivity.isNetworkErrorResponse("{\"response\":\"error\",\"message\":\"неверный логин или пароль\"}"));
        assertFalse(MainActivity.isNetworkErrorResponse("{\"response\":\"login\",\"message\":\"сервер недоступен\"}"));
        assertFalse(MainActivity.isNetworkErrorResponse("Нет связи с сервисом"));
    }

    @Test
    public void alwaysOnHintShowsOnlyOnHuaweiConnectedWithoutAlwaysOn() throws Exception {
        // A connected state with a live service, as the hint requires; stop() clears both
        // afterwards.
        ZalneRenVpnService.state = "connected";
        ZalneRenVpnService service = Robolectric.buildService(ZalneRenVpnService.class).get();
        ZalneRenVpnService.live = new WeakReference<>(service);
        // The default manufacturer gets no hint.
        assertEquals(Boolean.FALSE, call(activity, "alwaysOnHint", null));

        ShadowBuild.setManufacturer("HUAWEI");
        assertEquals(Boolean.TRUE, call(activity, "alwaysOnHint", null));
        ZalneRenVpnService.state = "connecting";
        // While still connecting there is no hint.
        assertEquals(Boolean.FALSE, call(activity, "alwaysOnHint", null));
        ZalneRenVpnService.state = "connected";
        // Once alwaysOnHintDone is called, later hint calls answer FALSE even while connected on
        // HUAWEI.
        assertEquals(Boolean.TRUE, call(activity, "alwaysOnHintDone", null));
        assertEquals(Boolean.FALSE, call(activity, "alwaysOnHint", null));
    }
}
