/*
 * Ties the app's main screen to the VPN service, the self-update flow and the UI bridge callers.
 * On create and on each new intent it reads the open action, and an install request opens the
 * installer only when its token matches. It also runs debug-only test hooks and may bring back a
 * tunnel the user had left on. Resume repeats that reconnect at most once a minute and hands any
 * parked installer intent to a background ReportTask. Static fields such as pendingIntent,
 * activityRef and lastRefreshTime are shared across instances and threads, alongside static state
 * in VpnSessionGuard and CallRoomManager. The remaining methods serve bridge callers: install
 * intents built from FileProvider roots, JSON app lists with route decisions, inspection of picked
 * APKs, and account requests retried through call-room bypasses.
 */
package com.zalneren.zalneren_app;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;

import mobile.Mobile;

import org.json.JSONObject;
import org.zalneren.vpn.ZalneRenNative;
import org.zalneren.vpn.ZalneRenVpnService;

import unnamed.AppRouteTask;
import unnamed.AppListStep;
import unnamed.BackgroundTask2;
import unnamed.BaseActivity;
import unnamed.BridgeResult;
import unnamed.BridgeTask;
import unnamed.ValueTask;
import unnamed.BridgeTask3;
import unnamed.NetworkWarning;
import unnamed.CallRoomManager;
import unnamed.ChannelBuilder;
import unnamed.CloseRunnable;
import unnamed.CollectionUtils;
import unnamed.ContextCombiner;
import unnamed.DeferredProvider;
import unnamed.DnsResolver;
import unnamed.FileRootStrategy;
import unnamed.FilteredSequence;
import unnamed.IterableUtils;
import unnamed.KeyedComparator;
import unnamed.ListSequence;
import unnamed.MainActivityCallback;
import unnamed.ObjectPair;
import unnamed.ReportTask;
import unnamed.ReportThrottle;
import unnamed.ServiceSocketProtector;
import unnamed.Route;
import unnamed.RouteDecision;
import unnamed.RouteResolver;
import unnamed.SelfUpdateUtils;
import unnamed.SharedUtils;
import unnamed.StreamUtils;
import unnamed.StringUtils;
import unnamed.Strings;
import unnamed.AppState;
import unnamed.SuspendTwoArgFunction;
import unnamed.ThrowHelper;
import unnamed.TunnelHelper;
import unnamed.UpdateGuardProbe;
import unnamed.UpdateNotifier;
import unnamed.VpnSessionGuard;

public final class MainActivity extends BaseActivity {
    /**
     * A single-thread executor, so anything submitted here runs one task at a time in submission
     * order.
     */
    public static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Posts to this handler run on the UI thread, because it is bound to the main looper.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set true in onResume and false in onPause. installUpdate reads it to choose between
     * launching the installer now and parking its intent in pendingIntent.
     */
    public boolean isResumed;
    /**
     * Cleared in onDestroy and in the installer-result branch only while it still points at this
     * instance. A newer activity's reference therefore survives an older one being torn down.
     */
    public static volatile WeakReference activityRef;
    /**
     * An installer intent waiting for the window to return. It is set by installUpdate when the
     * activity is not resumed, or from VpnSessionGuard.launchIntent. onResume takes it, nulls it
     * and starts a ReportTask with it, so each parked intent is launched once.
     */
    public static volatile Intent pendingIntent;
    /**
     * elapsedRealtime of the last reconnect check. Example: set to 10000 in onCreate, a resume at
     * 65000 is too soon (55000 ms elapsed), while one at 70000 reaches 60000 and runs
     * autoReconnectVpn.
     */
    public static volatile long lastRefreshTime;
    public static volatile long lastPollTime;
    /**
     * Request code for the VPN consent screen from VpnService.prepare; the matching
     * onActivityResult branch starts the parked config.
     */
    private static final int VPN_REQUEST = 4217;
    /**
     * Request code for the notification permission dialog; onRequestPermissionsResult ignores
     * every other code.
     */
    private static final int NOTIF_REQUEST = 4218;

    /**
     * The VPN_REQUEST result branch reads and clears this callback and pendingVpnConfig together.
     * The callback receives the consent boolean, and the config is started only when the user
     * consents.
     */
    public BridgeResult vpnPermissionCallback;
    public String pendingVpnConfig;
    public String openAction;

    /**
     * Reply target for a file-pick result under request code 4218. It is cleared before replying,
     * so each pick is answered at most once.
     */
    public BridgeResult pendingPickCallback;

    public final Object lock = new Object();

    /**
     * The activity.getClass() call throws NullPointerException when activity is null, before the
     * thread starts. The task then runs off the UI thread through BridgeTask, with a
     * MainActivityCallback as its completion hook.
     */
    public static void startPickedFileTask(final MainActivity activity, final BridgeResult result, final ValueTask task) {
        final MainActivityCallback onDone = new MainActivityCallback(activity, 0);
        activity.getClass();
        new Thread(new BridgeTask(task, onDone, activity, result, 1)).start();
    }

    /**
     * An explicit intent naming only a package and class, with no action or extras.
     */
    public static final Intent componentIntent(String packageName, String className) {
        Intent intent = new Intent().setComponent(new ComponentName(packageName, className));
        return intent;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            // A native logging failure is only logged, so the activity still comes up.
            ZalneRenNative.INSTANCE.initLogging();
        } catch (Throwable th) {
            Log.w("ZalneRenBridge", "журнал ядра не включился", th);
        }
        ZalneRenVpnService.Companion.getClass();
        TunnelHelper.startUpdateGuard(this);
        // A static slot, so every onCreate replaces the provider left by an earlier instance.
        VpnSessionGuard.channelHandle = new DeferredProvider(2);
        Intent intent = getIntent();
        // openAction starts from the extra, and handleOpenInstallerIntent may then overwrite it. A
        // non-null bundle means the activity is being restored, which handleOpenInstallerIntent
        // treats as recreated.
        this.openAction = intent != null ? intent.getStringExtra("org.zalneren.open") : null;
        handleOpenInstallerIntent(getIntent(), bundle != null);
        UpdateNotifier.createChannels(this);
        // On API 33 and above, and not on a television, notifications are requested at launch only
        // once. The flag is saved before asking, so a denial or a crash during the dialog does not
        // bring the prompt back on later launches.
        if (Build.VERSION.SDK_INT >= 33 && !isTelevision()) {
            SharedPreferences prefs = getSharedPreferences("zalneren_notices", Context.MODE_PRIVATE);
            if (!prefs.getBoolean("asked_at_launch", false)) {
                prefs.edit().putBoolean("asked_at_launch", true).apply();
                requestNotificationPermission();
            }
        }
        // Each test hook returns at once unless the build is debuggable.
        handleTestConfig(getIntent());
        handleTestFetch(getIntent());
        handleTestUpdateViaSystem(getIntent());
        handleTestRoomLoads(getIntent());
        handleTestInstall(getIntent());
        // Stamping the time before autoReconnectVpn stops the onResume that follows onCreate from
        // repeating the check within 60 s.
        lastRefreshTime = SystemClock.elapsedRealtime();
        autoReconnectVpn();
        AppState.scheduleUpdateWatch(this);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Throws NullPointerException for a null intent before any state changes.
        intent.getClass();
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see this one.
        setIntent(intent);
        String action = intent.getStringExtra("org.zalneren.open");
        // Unlike onCreate, a missing extra keeps the previous openAction instead of clearing it.
        if (action != null) {
            this.openAction = action;
        }
        // Passes recreated as false, because a new intent delivered to a live instance is a fresh
        // request.
        handleOpenInstallerIntent(intent, false);
        handleTestConfig(intent);
        handleTestFetch(intent);
        handleTestUpdateViaSystem(intent);
        handleTestRoomLoads(intent);
        handleTestInstall(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.isResumed = true;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (elapsedRealtime - lastRefreshTime >= 60000) {
            lastRefreshTime = elapsedRealtime;
            autoReconnectVpn();
        }
        // A recorded quick exit is consumed once and pushes holdUntil to at least 10 minutes from
        // now; Math.max keeps a later deadline. Example: holdUntil 1100000 with now 400000 stays
        // 1100000, while holdUntil 0 becomes 1000000.
        if (VpnSessionGuard.lastQuickExitAt != 0L) {
            VpnSessionGuard.lastQuickExitAt = 0L;
            VpnSessionGuard.holdUntil = Math.max(VpnSessionGuard.holdUntil,
                    SystemClock.elapsedRealtime() + 600000L);
        }
        // The static is read once and then cleared, together with VpnSessionGuard.launchIntent,
        // before the thread starts. A second resume therefore cannot launch the same intent again.
        Intent intent = pendingIntent;
        if (intent != null) {
            pendingIntent = null;
            VpnSessionGuard.launchIntent = null;
            new Thread(new ReportTask("окно вернулось", this, intent, null, new ContextCombiner(3)))
                    .start();
        }
    }

    @Override
    public final void onPause() {
        // The flag drops before super.onPause, so installUpdate parks intents from this point on.
        this.isResumed = false;
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Runs only when the activity is really finishing (not on a configuration change) and
        // activityRef still points to this instance. Only then is the updater told it is finished.
        if (isFinishing() && activityRef != null) {
            WeakReference weakReference = activityRef;
            if ((weakReference != null ? (MainActivity) weakReference.get() : null) == this) {
                activityRef = null;
                VpnSessionGuard.onUpdaterFinished("окно закрыто вместе с задачей");
            }
        }
        super.onDestroy();
    }

    // An "install" request opens the installer only when it carries the app's own token.
    public final void handleOpenInstallerIntent(Intent intent, boolean recreated) {
        // Any open action other than "install" leaves openAction as the caller already set it.
        if (!SelfUpdateUtils.areEqual(intent != null ? intent.getStringExtra("org.zalneren.open") : null, "install")) {
            return;
        }
        String token;
        boolean trusted;
        // A missing token counts as untrusted. When present, the UTF-8 bytes are compared with
        // MessageDigest.isEqual against VpnSessionGuard.getOpenToken, which compares the whole
        // arrays rather than stopping at the first differing byte.
        if (intent != null && (token = intent.getStringExtra("org.zalneren.open_token")) != null) {
            Charset charset = Charsets.UTF_8;
            byte[] given = token.getBytes(charset);
            byte[] expected = VpnSessionGuard.getOpenToken(this).getBytes(charset);
            trusted = MessageDigest.isEqual(given, expected);
        } else {
            trusted = false;
        }
        // An untrusted install request is downgraded to showing the update screen; no installer is
        // started.
        if (!trusted) {
            Log.w("ZalneRenBridge",
                    "«открой установщик» без своего знака — открываю только экран обновления");
            this.openAction = "update";
            return;
        }
        // The stored launch intent is taken and cleared here. If one exists, it becomes
        // pendingIntent for onResume to launch, and openAction is cleared so the update screen is
        // not shown as well.
        Intent launchIntent = VpnSessionGuard.launchIntent;
        VpnSessionGuard.launchIntent = null;
        if (launchIntent != null) {
            pendingIntent = launchIntent;
            this.openAction = null;
            return;
        }
        this.openAction = "update";
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks a launch from recents. Together with
        // recreated, it stops an old "update ready" intent from starting BackgroundTask2 a second
        // time; only a fresh delivery starts it.
        boolean fromHistory = ((intent != null ? intent.getFlags() : 0) & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        if (!recreated && !fromHistory) {
            Context applicationContext = getApplicationContext();
            new Thread(new BackgroundTask2(0, applicationContext, this)).start();
            return;
        }
        Log.i("ZalneRenBridge",
                "окно воссоздано с прежним «Обновление готово» — установщик сам не открываю");
    }

    public final void handleTestInstall(Intent intent) {
        // These test hooks return at once on non-debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return;
        }
        if (intent != null) {
            String stringExtra = intent.getStringExtra("test_install_file");
            if (stringExtra != null) {
                // The name is resolved under filesDir/updates, for example "a.apk" becomes
                // <filesDir>/updates/a.apk. buildInstallIntent throws if that file is absent.
                String absolutePath = new File(getFilesDir(), "updates/" + stringExtra).getAbsolutePath();
                installUpdate(absolutePath, new ContextCombiner(2));
                return;
            }
        }
        // Checked only when test_install_file is absent, because that branch returns first.
        if (intent != null && intent.getStringExtra("test_update_guard") != null) {
            new Thread(new UpdateGuardProbe()).start();
        }
    }

    public final void handleTestUpdateViaSystem(Intent intent) {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 || intent == null) {
            return;
        }
        String stringExtra = intent.getStringExtra("test_update_via_system");
        if (stringExtra != null) {
            // The extra value is handed unchanged to BridgeTask3 on its own thread; the hooks
            // below follow the same shape with other modes.
            new Thread(new BridgeTask3(this, stringExtra, 3)).start();
        }
    }

    public final void handleTestRoomLoads(Intent intent) {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 || intent == null) {
            return;
        }
        String stringExtra = intent.getStringExtra("test_room_loads");
        if (stringExtra != null) {
            new Thread(new BridgeTask3(stringExtra, this)).start();
        }
    }

    public final void handleTestFetch(Intent intent) {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 || intent == null) {
            return;
        }
        String stringExtra = intent.getStringExtra("test_fetch");
        if (stringExtra != null) {
            new Thread(new BridgeTask3(this, stringExtra, 2)).start();
        }
    }

    public final void handleTestConfig(Intent intent) {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 || intent == null) {
            return;
        }
        String stringExtra = intent.getStringExtra("test_config");
        if (stringExtra != null) {
            Log.w("ZalneRenBridge", "стендовый запуск туннеля из намерения");
            // A non-null prepare result means consent is still needed. The config is parked for
            // the VPN_REQUEST branch of onActivityResult, and without consent the service is not
            // started here.
            if (VpnService.prepare(this) != null) {
                this.pendingVpnConfig = stringExtra;
                startActivityForResult(VpnService.prepare(this), VPN_REQUEST);
            } else {
                startVpn(stringExtra);
            }
        }
    }

    public final void startVpn(String config) {
        // The CONNECT action carries the config string as an extra. On API 26 and above it is
        // started as a foreground service through ChannelBuilder, because plain background service
        // starts are restricted there.
        Intent fromBuilder = new Intent(this, ZalneRenVpnService.class)
                .setAction("org.zalneren.vpn.CONNECT").putExtra("config", config);
        if (Build.VERSION.SDK_INT >= 26) {
            ChannelBuilder.startForegroundService(this, fromBuilder);
        } else {
            startService(fromBuilder);
        }
    }

    public final void installUpdate(String path, SuspendTwoArgFunction resultCallback) {
        // Built before the resumed check, so a missing file or an unmatched FileProvider root
        // fails in both branches.
        Intent intent = buildInstallIntent(path);
        // Off screen, the intent is parked for onResume and a ready notification is posted. The
        // callback is told success at once, even though the installer has not opened yet.
        if (!this.isResumed) {
            Log.i("ZalneRenBridge", "окна нет на экране — установщик откроется по возвращении");
            pendingIntent = intent;
            UpdateNotifier.notifyUpdateReady(this, intent, path);
            resultCallback.invoke(Boolean.TRUE, null);
            return;
        }
        // On screen, ReportTask receives the button label, intent, path and callback on a new
        // thread.
        new Thread(new ReportTask("кнопка «Обновить»", this, intent, path, resultCallback))
                .start();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        // Both arrays are null-checked before super is called.
        permissions.getClass();
        grantResults.getClass();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != NOTIF_REQUEST) {
            return;
        }
        // An empty grantResults, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Log.i("ZalneRenBridge", granted ? "уведомления разрешены" : "в уведомлениях отказано");
        if (!granted) {
            // A denial is reported through ReportThrottle under the key "notifications_denied"; a
            // grant starts CloseRunnable mode 2 on a new thread.
            ReportThrottle.reportOnce(this, "notifications_denied", "человек отказал");
        } else {
            new Thread(new CloseRunnable(2, this)).start();
        }
    }

    public final void requestNotificationPermission() {
        // Below API 33 there is no runtime notification permission, and when it is already granted
        // no dialog is shown. A failure to open the dialog is logged and not rethrown.
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, NOTIF_REQUEST);
        } catch (Throwable th) {
            Log.w("ZalneRenBridge", "запрос на уведомления не открылся", th);
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs on every gain of window focus, not only the first.
            VpnSessionGuard.clearClipboardKey(this, true);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = null;
        // Installer result: activityRef is dropped only if it still names this instance, and the
        // updater is then told it has finished, with the result code in the reason.
        if (requestCode == 4219) {
            Log.i("ZalneRenBridge", "установщик закрылся, ответ " + resultCode);
            WeakReference weakReference = activityRef;
            if ((weakReference != null ? (MainActivity) weakReference.get() : null) == this) {
                activityRef = null;
            }
            VpnSessionGuard.onUpdaterFinished("ответ установщика " + resultCode);
            return;
        }
        // File-pick result: the callback is taken and cleared first. A cancel or a missing URI
        // replies with ok:false JSON; otherwise AppRouteTask mode 2 runs on a worker thread
        // through startPickedFileTask.
        if (requestCode == 4218) {
            BridgeResult bridgeResult = this.pendingPickCallback;
            this.pendingPickCallback = null;
            if (data != null) {
                uri = data.getData();
            }
            if (resultCode != RESULT_OK || uri == null) {
                if (bridgeResult != null) {
                    bridgeResult.replyJson("{\"ok\":false,\"error\":\"файл не выбран\"}");
                }
            } else if (bridgeResult != null) {
                startPickedFileTask(this, bridgeResult, new AppRouteTask(2, this, uri));
            }
        } else if (requestCode != VPN_REQUEST) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Both parked values are cleared before use. On consent the notification permission is
            // requested and the parked config, if any, is started; a denial is reported once. The
            // bridge callback gets the boolean either way.
            BridgeResult bridgeResult2 = this.vpnPermissionCallback;
            String config = this.pendingVpnConfig;
            this.vpnPermissionCallback = null;
            this.pendingVpnConfig = null;
            boolean consented = resultCode == RESULT_OK;
            Log.i("ZalneRenBridge", consented ? "человек разрешил VPN" : "человек отказал в VPN");
            if (!consented) {
                ReportThrottle.reportOnce(this, "vpn_permission_denied", "отказ в разрешении");
            }
            if (consented) {
                requestNotificationPermission();
            }
            if (consented && config != null) {
                startVpn(config);
            }
            if (bridgeResult2 != null) {
                bridgeResult2.replyBoolean(consented);
            }
        }
    }

    /**
     * A device counts as a television if the UI mode type is UI_MODE_TYPE_TELEVISION, it has
     * leanback, or it has no touchscreen.
     */
    public final boolean isTelevision() {
        UiModeManager systemService = getSystemService(UiModeManager.class);
        if (systemService != null && systemService.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        PackageManager packageManager = getPackageManager();
        if (packageManager.hasSystemFeature("android.software.leanback")) {
            return true;
        }
        return !packageManager.hasSystemFeature("android.hardware.touchscreen");
    }

    public final void dismissAlwaysOnHint(String reason) {
        // Writes always_on_hint_done, which shouldShowAlwaysOnHint checks first, so the hint stays
        // hidden until the app's preferences are cleared.
        Log.i("ZalneRenBridge",
                "подсказка «Постоянная VPN» больше не нужна: ".concat(reason));
        getSharedPreferences("zalneren_notices", Context.MODE_PRIVATE).edit()
                .putBoolean("always_on_hint_done", true).apply();
    }

    public final boolean isForeignVpnActive() {
        ZalneRenVpnService.Companion.getClass();
        // While this app's own tunnel is connecting or connected, the answer is false, so its own
        // VPN is never counted as foreign.
        if (!TunnelHelper.isConnectingOrConnected()) {
            ConnectivityManager systemService = getSystemService(ConnectivityManager.class);
            if (systemService != null) {
                Network activeNetwork = systemService.getActiveNetwork();
                if (activeNetwork != null) {
                    // A missing ConnectivityManager, active network or capabilities object all
                    // yield false; otherwise the answer is whether the active network has VPN
                    // transport.
                    NetworkCapabilities networkCapabilities = systemService.getNetworkCapabilities(activeNetwork);
                    if (networkCapabilities != null) {
                        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                    }
                }
            }
            return false;
        }
        return false;
    }

    public final String getAppVersionName() {
        String name;
        try {
            // Any lookup failure or a null versionName both give an empty string, so callers never
            // receive null.
            name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable th) {
            return "";
        }
        return name == null ? "" : name;
    }

    public final Intent buildInstallIntent(String path) {
        File file = new File(path);
        if (file.exists()) {
            // This mirrors FileProvider's own path-to-URI mapping for the authority
            // "<package>.updates", using the roots that provider has configured.
            FileRootStrategy fileProvider = FileProvider.getPathStrategy(0, this, getPackageName() + ".updates");
            String canonicalPath;
            try {
                canonicalPath = file.getCanonicalPath();
            } catch (IOException e) {
                ThrowHelper.throwIllegalArgumentWith(file, "Failed to resolve canonical path for ");
                return null;
            }
            Map.Entry longestMatch = null;
            // Picks the root with the longest path that is a directory prefix of the file.
            // Trailing slashes are trimmed and "/" appended, so root /x/updates matches
            // /x/updates/a.apk but not /x/updates2/a.apk, nor /x/updates itself.
            for (Map.Entry current : (Set<Map.Entry>) fileProvider.roots.entrySet()) {
                String path2 = ((File) current.getValue()).getPath();
                String prefix = FileProvider.removeTrailingSlash(canonicalPath);
                if (prefix.startsWith(FileProvider.removeTrailingSlash(path2).concat("/"))) {
                    if (longestMatch == null || path2.length() > ((File) longestMatch.getValue()).getPath().length()) {
                        longestMatch = current;
                    }
                }
            }
            if (longestMatch != null) {
                String rootPath = ((File) longestMatch.getValue()).getPath();
                String relative;
                // Skips the separator after the root. Example: root name "u" at /x/updates and
                // file /x/updates/a.apk give relative "a.apk" and URI path "u/a.apk".
                if (rootPath.endsWith("/")) {
                    relative = canonicalPath.substring(rootPath.length());
                } else {
                    relative = canonicalPath.substring(rootPath.length() + 1);
                }
                // The root name is fully encoded, while the relative path keeps its slashes so
                // subdirectories stay separate segments.
                Uri contentUri = new Uri.Builder().scheme("content").authority(fileProvider.authority).encodedPath(
                        Uri.encode((String) longestMatch.getKey()) + '/' + Uri.encode(relative, "/")).build();
                // The read grant lets the package installer open the content URI, and NEW_TASK
                // allows the intent to be started from contexts outside an activity task.
                Intent intent = new Intent("android.intent.action.VIEW")
                        .setDataAndType(contentUri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return intent;
            }
            ThrowHelper.throwIllegalArgument("Failed to find configured root that contains " + canonicalPath);
            return null;
        }
        ThrowHelper.throwIllegalArgumentValue("файла нет: ".concat(path));
        return null;
    }

    public final boolean openBatterySettings() {
        // Tried in order: the direct exemption request for this package, the general optimization
        // list, then this app's details page. The first intent that starts returns true; if all
        // three throw, the result is false.
        Intent[] intents = new Intent[]{
                new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                        Uri.parse("package:" + getPackageName())),
                new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"),
                new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.parse("package:" + getPackageName()))
        };
        for (Intent intent : (Iterable<? extends Intent>) CollectionUtils.listOf(intents)) {
            try {
                startActivity(intent);
                Log.i("ZalneRenBridge", "экономия батареи: открыл " + intent.getAction());
                return true;
            } catch (Throwable th) {
                Log.i("ZalneRenBridge", "экономия батареи: не открылось " + intent.getAction());
            }
        }
        return false;
    }

    public final void autoReconnectVpn() {
        ZalneRenVpnService.Companion.getClass();
        // Acts only when the tunnel is marked as wanted and the service state is "disconnected" or
        // "error".
        if (!TunnelHelper.isWanted(this)) {
            return;
        }
        String currentState = ZalneRenVpnService.state;
        if (SelfUpdateUtils.areEqual(currentState, "disconnected") || SelfUpdateUtils.areEqual(currentState, "error")) {
            // Another app's active VPN is left alone. When consent is needed, nothing happens,
            // since this path shows no consent screen.
            if (isForeignVpnActive()) {
                Log.i("ZalneRenBridge",
                        "туннель был включён, но сейчас поднят чужой VPN — не отбираю");
            } else if (VpnService.prepare(this) == null) {
                Log.i("ZalneRenBridge", "туннель был включён, а его нет — возвращаю");
                // The AUTOCONNECT action with BRING_BACK true tells the service this is a restore,
                // not a user-initiated connect.
                Intent intent = new Intent(this, ZalneRenVpnService.class)
                        .setAction("org.zalneren.vpn.AUTOCONNECT")
                        .putExtra("org.zalneren.vpn.BRING_BACK", true);
                if (Build.VERSION.SDK_INT >= 26) {
                    ChannelBuilder.startForegroundService(this, intent);
                } else {
                    startService(intent);
                }
            }
        }
    }

    public final String buildAppListJson(List apps) {
        Map routeMap;
        Map routeMap2 = null;
        // A null apps list means no route fields at all. A classification failure gives an empty
        // map instead, so the apps are still listed, just without route decisions.
        if (apps != null) {
            try {
                routeMap2 = RouteResolver.classifyPackages(this, apps);
            } catch (Throwable th) {
                routeMap2 = MapsKt.emptyMap();
            }
            routeMap = routeMap2;
        } else {
            routeMap = null;
        }
        PackageManager packageManager = getPackageManager();
        int i = 0;
        List infoList = packageManager.getInstalledApplications(0);
        // Installed applications pass through chained FilteredSequence stages, with
        // MainActivityCallback mode 2 and AppListStep using the route map and the package manager.
        // The stages end in label and package pairs, which are sorted by KeyedComparator(4) and
        // collected into a list.
        FilteredSequence sequence = new FilteredSequence(3,
                new FilteredSequence(0, new FilteredSequence(0, new ListSequence(0, infoList),
                        new MainActivityCallback(this, 2)), new AppListStep(1, routeMap)),
                new AppListStep(2, packageManager));
        Iterable sorted = IterableUtils.collectToList(
                new FilteredSequence(2, sequence, new KeyedComparator(4)));
        StringBuilder sb = new StringBuilder("{\"ok\":true,\"apps\":[");
        for (Object obj : sorted) {
            int index = i + 1;
            // The index goes negative only after int overflow, which is reported through
            // CollectionsKt.
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            ObjectPair pair = (ObjectPair) obj;
            String labelRaw = (String) pair.first;
            String packageName = (String) pair.second;
            // A comma is written before every entry except the first, keeping the array valid.
            if (i > 0) {
                sb.append(',');
            }
            // Apps with a route decision get direct, why and person fields. Example:
            // {"label":"Maps","package":"a.b","direct":true,"why":"...","person":false}; apps
            // without one get only label and package.
            RouteDecision route = routeMap != null ? (RouteDecision) routeMap.get(packageName) : null;
            if (route == null) {
                labelRaw.getClass();
                String labelJson = jsonQuote(labelRaw);
                packageName.getClass();
                sb.append("{\"label\":" + labelJson + ",\"package\":" + jsonQuote(packageName) + "}");
            } else {
                labelRaw.getClass();
                String labelJson = jsonQuote(labelRaw);
                packageName.getClass();
                String packageJson = jsonQuote(packageName);
                boolean direct = route.direct;
                String whyJson = jsonQuote(route.why);
                boolean person = route.person;
                sb.append(Strings.builder("{\"label\":", labelJson, ",\"package\":", packageJson, ",\"direct\":")
                        .append(direct).append(",\"why\":").append(whyJson)
                        .append(",\"person\":").append(person).append("}").toString());
            }
            i = index;
        }
        return sb.append("]}").toString();
    }

    // Copies the picked file to a temporary APK and reports its package name and label.
    public final String inspectPickedApk(Uri uri) throws IOException {
        // The temporary file lives in the cache dir, and the finally block deletes it whether
        // parsing succeeds, fails or throws.
        File file = File.createTempFile("pick", ".apk", getCacheDir());
        try {
            try (InputStream stream = getContentResolver().openInputStream(uri)) {
                // An unopenable URI throws IllegalArgumentException, which reaches the caller
                // after the temp file is deleted.
                if (stream == null) {
                    throw new IllegalArgumentException("файл не открылся");
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    StreamUtils.copy(stream, out);
                }
            }
            PackageInfo packageArchiveInfo = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            if (packageArchiveInfo == null) {
                // An unparseable archive gives an ok:false JSON reply instead of an exception.
                return "{\"ok\":false,\"error\":\"это не установочный файл приложения\"}";
            }
            String packageName = packageArchiveInfo.packageName;
            packageName.getClass();
            String label;
            try {
                ApplicationInfo applicationInfo = packageArchiveInfo.applicationInfo;
                if (applicationInfo != null) {
                    // Pointing both source dirs at the temp file lets PackageManager load the
                    // label from the archive's resources. A null applicationInfo or any failure
                    // falls back to the package name.
                    applicationInfo.sourceDir = file.getAbsolutePath();
                    applicationInfo.publicSourceDir = file.getAbsolutePath();
                    label = getPackageManager().getApplicationLabel(applicationInfo).toString();
                    if (label == null) {
                        label = packageName;
                    }
                } else {
                    label = packageName;
                }
            } catch (Throwable th) {
                label = packageName;
            }
            return "{\"ok\":true,\"package\":" + jsonQuote(packageName) + ",\"label\":" + jsonQuote(label) + "}";
        } finally {
            file.delete();
        }
    }

    public static String jsonQuote(String value) {
        // JSONObject.quote returns the value escaped and wrapped in double quotes, so the result
        // is spliced straight into hand-built JSON text.
        String quoted = JSONObject.quote(value);
        return quoted;
    }

    public static String detectOemFamily() {
        // Manufacturer and brand are lowercased with Locale.ROOT, and null becomes "". Matching is
        // by exact equality, not substring, and the first matching group in order wins; for
        // example, brand "oneplus" yields "oppo". The result is null when nothing matches.
        Iterable raw = CollectionUtils.listOf(new String[]{Build.MANUFACTURER, Build.BRAND});
        ArrayList<String> lower = new ArrayList<>(IterableUtils.sizeOrDefault(raw));
        for (String str : (Iterable<? extends String>) raw) {
            if (str == null) str = "";
            String loweredStr = str.toLowerCase(Locale.ROOT);
            lower.add(loweredStr);
        }
        if (containsAnyOf(lower, "xiaomi", "redmi", "poco")) {
            return "xiaomi";
        }
        if (containsAnyOf(lower, "oppo", "realme", "oneplus")) {
            return "oppo";
        }
        if (containsAnyOf(lower, "vivo", "iqoo")) {
            return "vivo";
        }
        if (containsAnyOf(lower, "tecno", "infinix", "itel")) {
            return "transsion";
        }
        return null;
    }

    /**
     * True when any element equals any candidate exactly; an empty list or no candidates gives
     * false.
     */
    public static final boolean containsAnyOf(ArrayList<String> list, String... candidates) {
        if (list.isEmpty()) return false;
        Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            String element = iterator.next();
            for (String candidate : candidates) {
                if (SelfUpdateUtils.areEqual(element, candidate)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isNetworkErrorResponse(String response) {
        // No response at all is treated as a network failure.
        if (response == null) {
            return true;
        }
        try {
            JSONObject json = new JSONObject(response);
            // True only for valid JSON whose response is "error" and whose message contains one of
            // three connection-failure phrases. Other errors, success replies and unparseable text
            // all give false.
            if (SelfUpdateUtils.areEqual(json.optString("response"), "error")) {
                String message = json.optString("message");
                if (StringUtils.contains(message, "Нет связи с сервисом", false)) {
                    return true;
                }
                if (StringUtils.contains(message, "сервер недоступен", false)) {
                    return true;
                }
                if (StringUtils.contains(message, "не ответил ни один", false)) {
                    return true;
                }
            }
        } catch (Throwable th) {
            return false;
        }
        return false;
    }

    // Repeats an account request through a call-room bypass while the direct route keeps failing.
    public final String retryThroughBypass(String method, String fallback, String params) {
        // At most 32 rooms are tried. After the first, no new room is started once 55000 ms have
        // passed. lastResponse starts as fallback, is replaced by each non-null bypass reply, and
        // is returned when the loop ends.
        long startedAt = System.currentTimeMillis();
        int attempt = 0;
        String lastResponse = fallback;
        while (attempt < 32) {
            if (attempt > 0 && System.currentTimeMillis() - startedAt > 55000L) {
                Log.w("ZalneRenBridge",
                        "«" + method + "»: на следующую комнату обхода времени нет");
                break;
            }
            JSONObject room;
            try {
                // The native call returns a room for the given attempt number. A null reply, a
                // reply of another type or an exception ends the whole method, with no further
                // rooms tried.
                String roomResponse = ZalneRenNative.INSTANCE.accountRequest("video_room",
                        "{\"attempt\":" + attempt + "}");
                if (roomResponse == null) {
                    return lastResponse;
                }
                room = new JSONObject(roomResponse);
                if (!SelfUpdateUtils.areEqual(room.optString("response"), "video_room")) {
                    return lastResponse;
                }
            } catch (Throwable th) {
                Log.w("ZalneRenBridge", "комната обхода не получена", th);
                return lastResponse;
            }
            // Incremented before logging, so rooms are numbered from 1 in the logs.
            attempt++;
            Log.i("ZalneRenBridge",
                    "«" + method + "» напрямую не прошёл — поднимаю обход (комната " + attempt + ") и повторяю");
            NetworkWarning options = null;
            try {
                ZalneRenVpnService.Companion.getClass();
                // If building options fails, they stay null; the room then opens without channel
                // options, at 60 fps and without the thin-channel log.
                options = SharedUtils.buildNetworkWarning(SelfUpdateUtils.getSignalInfo(this, TunnelHelper.isLeakGuardNeeded(this)));
            } catch (Throwable th) {
                // no channel options
            }
            if (options != null) {
                Strings.log("вход через обход: тонкий канал (", options.reason, ") — срок 50 с",
                        "ZalneRenVideo");
            }
            ServiceSocketProtector handler = new ServiceSocketProtector(18);
            Route route;
            // Stopping the previous room, bumping the generation, reading the resolver epoch and
            // publishing the new room all happen under one lock, so two callers cannot start rooms
            // over each other. DnsResolver.lock is taken inside CallRoomManager.sessionLock. Any code
            // holding both must take them in this order or it can deadlock.
            synchronized (CallRoomManager.sessionLock) {
                CallRoomManager.stopCurrentRoom();
                CallRoomManager.generation.incrementAndGet();
                long version;
                synchronized (DnsResolver.lock) {
                    version = DnsResolver.lastProbeMillis;
                }
                // Each attempt gets a new runtime. On failure it is stopped and the call DNS proxy
                // is closed, so nothing from a failed room stays active.
                mobile.Runtime runtime = Mobile.new_();
                try {
                    runtime.getClass();
                    route = CallRoomManager.openSession(runtime, this, room, options, version, null, null, handler);
                    // Only a started room is published as the active runtime, route, key and frame
                    // rate. Without channel options the rate is 60. A null route shuts the call DNS
                    // proxy instead.
                    if (route == null) {
                        VpnSessionGuard.closeDnsCall();
                    } else {
                        CallRoomManager.currentRuntime = runtime;
                        CallRoomManager.currentSession = route;
                        CallRoomManager.currentRoomId = CallRoomManager.roomKey(room);
                        CallRoomManager.liveFps = options != null ? options.fps : 60;
                    }
                } catch (Throwable th) {
                    Log.w("ZalneRenVideo",
                            "звонок не поднялся (" + room.optString("provider") + "): " + th.getMessage());
                    runtime.getClass();
                    CallRoomManager.stopRuntime(runtime);
                    VpnSessionGuard.closeDnsCall();
                    route = null;
                }
            }
            // A failed room only logs; the loop then moves on to the next room.
            if (route == null) {
                Log.w("ZalneRenBridge", "обход для входа не поднялся (комната " + attempt + ")");
            } else {
                String response;
                try {
                    String body = params.length() == 0 ? "{}" : params;
                    JSONObject request = new JSONObject(body)
                            .put("socks", "socks5h://" + route.user + ":" + route.password + "@" + route.address);
                    String requestJson = request.toString();
                    response = ZalneRenNative.INSTANCE.accountRequest(method, requestJson);
                } catch (Throwable th) {
                    Log.w("ZalneRenBridge", "повтор входа через обход сорвался", th);
                    response = null;
                } finally {
                    // In finally, so each attempt's room is left even when the request throws.
                    CallRoomManager.leaveRoom();
                }
                // A reply that still reads as a network failure keeps the loop going; any other
                // reply is returned at once.
                boolean stillOffline = isNetworkErrorResponse(response);
                Log.i("ZalneRenBridge",
                        "«" + method + "» через обход: " + (stillOffline ? "снова сеть" : "ответ получен"));
                if (response != null) {
                    lastResponse = response;
                }
                if (!stillOffline) {
                    return response;
                }
            }
        }
        return lastResponse;
    }

    public final boolean shouldShowAlwaysOnHint() {
        // Only devices whose lowercased manufacturer or brand is exactly "huawei" or "honor" reach
        // the checks below. The first such match decides the result, and every other device gets
        // false.
        Iterable raw = CollectionUtils.listOf(new String[]{Build.MANUFACTURER, Build.BRAND});
        List<String> lower = new ArrayList<>(IterableUtils.sizeOrDefault(raw));
        for (String str : (Iterable<? extends String>) raw) {
            if (str == null) str = "";
            String loweredStr = str.toLowerCase(Locale.ROOT);
            lower.add(loweredStr);
        }
        if (lower.isEmpty()) return false;
        Iterator<String> iterator = lower.iterator();
        while (iterator.hasNext()) {
            String oem = iterator.next();
            if (!SelfUpdateUtils.areEqual(oem, "huawei") && !SelfUpdateUtils.areEqual(oem, "honor")) {
                continue;
            }
            // Televisions, API below 29, an already dismissed hint, and a tunnel that is not
            // "connected" all give false before the service is asked.
            if (isTelevision() || Build.VERSION.SDK_INT < 29) {
                return false;
            }
            if (getSharedPreferences("zalneren_notices", Context.MODE_PRIVATE)
                    .getBoolean("always_on_hint_done", false)) {
                return false;
            }
            ZalneRenVpnService.Companion.getClass();
            if (!SelfUpdateUtils.areEqual(ZalneRenVpnService.state, "connected")) {
                return false;
            }
            // The live service is held weakly; a cleared or missing reference leaves alwaysOn
            // null.
            Reference liveRef = ZalneRenVpnService.live;
            ZalneRenVpnService liveService;
            Boolean alwaysOn;
            if (liveRef != null && (liveService = (ZalneRenVpnService) liveRef.get()) != null) {
                alwaysOn = liveService.alwaysOnNow();
            } else {
                alwaysOn = null;
            }
            // Always-on already enabled dismisses the hint for good. Disabled shows it. No answer
            // (null) skips it this time without dismissing, so a later call can ask again.
            if (SelfUpdateUtils.areEqual(alwaysOn, Boolean.TRUE)) {
                dismissAlwaysOnHint("«Постоянная VPN» включена");
                return false;
            }
            if (SelfUpdateUtils.areEqual(alwaysOn, Boolean.FALSE)) {
                Log.i("ZalneRenBridge",
                        "подсказка «Постоянная VPN»: на нас не включена — показываю");
                return true;
            }
            if (alwaysOn != null) {
                throw new NoWhenBranchMatchedException();
            }
            Log.i("ZalneRenBridge",
                    "подсказка «Постоянная VPN»: система не ответила — не показываю");
            return false;
        }
        return false;
    }

    public final boolean isBatteryOptimizationIgnored() {
        try {
            PowerManager powerManager = getSystemService(PowerManager.class);
            // A missing PowerManager, like an exception, counts as already exempt, so callers do
            // not prompt when the state cannot be read.
            return powerManager != null ? powerManager.isIgnoringBatteryOptimizations(getPackageName()) : true;
        } catch (Throwable th) {
            Log.i("ZalneRenBridge",
                    "исключение из экономии батареи не узнать: " + th.getClass().getSimpleName());
            return true;
        }
    }
}
