/*
 * Serves two jobs behind one value-producing task: answering named bridge calls from the UI layer,
 * and running one account request against the native core. A handler built from a call and a
 * result object runs in mode 0. It picks a branch by method name and answers through that result
 * object, either at once or by handing work to a background executor, a new thread or a settings
 * screen. A handler built from two strings runs in mode 1. It sends the action and its fields to
 * the native core, applies side effects for logout, login, register and update checks, and returns
 * the raw reply string. The accountRequest branch of mode 0 creates a mode 1 handler and runs it
 * off the calling thread, so the two modes meet only there.
 */
package unnamed;

import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.util.Log;

import com.zalneren.zalneren_app.MainActivity;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.CollectionsKt;

import org.json.JSONObject;
import org.zalneren.vpn.ZalneRenNative;
import org.zalneren.vpn.ZalneRenVpnService;
import org.zalneren.vpn.TunnelWatchdog;

/**
 * One class with two modes, so that each can be passed wherever a value-producing task is
 * expected; get() always returns a value (the Unit instance in mode 0, the reply string in mode 1)
 * and never null except after the clipboard failure path.
 */
public final class BridgeHandler implements ValueTask {
    /**
     * Chooses the branch in get(): 0 for a bridge call, any other value for an account request;
     * only the two constructors set it.
     */
    public final int mode;

    public final MainActivity activity;
    /**
     * Typed as Object because it holds a call object in mode 0 and the action name string in mode
     * 1; get() casts it back according to mode.
     */
    public final Object request;
    /**
     * Holds the result callback in mode 0 and the request's field string in mode 1, cast back in
     * get() the same way as request.
     */
    public final Object reply;

    /**
     * Mode 0 constructor; every branch of get() must end by answering this result once, through
     * success, error or notImplemented, or by handing it to a task that answers later.
     */
    public BridgeHandler(MainActivity activity, BridgeCall request, BridgeResult reply) {
        this.mode = 0;
        this.activity = activity;
        this.request = request;
        this.reply = reply;
    }

    @Override
    public final Object get() {
        switch (this.mode) {
            case 0:
                final MainActivity activity = this.activity;
                final BridgeCall call = (BridgeCall) this.request;
                final BridgeResult result = (BridgeResult) this.reply;
                // Both getClass calls fail fast with a NullPointerException if the call or the
                // activity is null, before any branch touches them.
                call.getClass();
                activity.getClass();
                String method = call.method;
                // Dispatches on String.hashCode of the method name and then confirms with equals,
                // so a different name that shares a hash breaks out of its case and ends at
                // notImplemented.
                switch (method.hashCode()) {
                    case -2075551283:
                        if (method.equals("batteryAskOnce")) {
                            // Stays false unless a settings screen actually opened, so the caller
                            // can tell a silent skip from a shown prompt.
                            boolean opened = false;
                            boolean isTv2 = activity.isTelevision();
                            // Asks only on non-TV devices and only while the tunnel state is
                            // exactly "connected"; in any other state the call answers false and
                            // leaves the flag alone.
                            if (!isTv2 && SelfUpdateUtils.areEqual(ZalneRenVpnService.state, "connected")) {
                                SharedPreferences sp = activity.getSharedPreferences("zalneren_notices", Context.MODE_PRIVATE);
                                // One-time prompt: the flag is written before the settings screen
                                // opens, so a second call never prompts even if the first opening
                                // failed; for example the first call while connected sets the flag
                                // and may open settings, and every later call returns false.
                                if (!sp.getBoolean("battery_exemption_asked", false)) {
                                    sp.edit().putBoolean("battery_exemption_asked", true).apply();
                                    if (!activity.isBatteryOptimizationIgnored()) {
                                        Log.i("ZalneRenBridge", "экономия батареи: не исключено — спрашиваю один раз");
                                        opened = activity.openBatterySettings();
                                    }
                                }
                            }
                            result.success(opened);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case -2014916678:
                        if (method.equals("connectedObfuscation")) {
                            result.success(ZalneRenVpnService.connectedObfuscation);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case -1921139094:
                        if (method.equals("descriptorUp")) {
                            // The service is held through a Reference that may be null or already
                            // cleared, so both layers are checked before its descriptor is read.
                            Reference reference = ZalneRenVpnService.live;
                            ZalneRenVpnService it;
                            // Answers true only when a live service exists and its descriptor
                            // field is non-null; a missing service or a null descriptor both give
                            // false.
                            result.success(((it = reference != null ? (ZalneRenVpnService) reference.get() : null) != null ? it.descriptor : null) == null ? false : true);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case -1691441802:
                        if (method.equals("lastKnownUpdate")) {
                            // Hands the result to startPickedFileTask together with a
                            // BackgroundTask in its mode 1; the answer comes from that task, not
                            // from this branch.
                            MainActivity.startPickedFileTask(activity, result,
                                    new BackgroundTask(activity, 1));
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case -1638078763:
                        if (method.equals("downloadProgress")) {
                            String json;
                            // While the in-app download runs, progress comes from its own
                            // counters; otherwise the native core reports its own download
                            // progress as a JSON string.
                            if (SystemDownloadUpdater.downloading) {
                                try {
                                    // Builds the same envelope shape the native side returns; with
                                    // 524288 of 1048576 bytes read the string is
                                    // {"ok":true,"result":{"done":524288,"total":1048576}}.
                                    String result2 = new JSONObject().put("ok", true)
                                            .put("result", new JSONObject().put("done", SystemDownloadUpdater.bytesDownloaded.get())
                                                    .put("total", SystemDownloadUpdater.totalBytes.get())).toString();
                                    result2.getClass();
                                    json = result2;
                                } catch (Throwable t) {
                                    // JSONObject.put declares a checked JSONException, which is
                                    // rethrown unchecked here because get() declares none.
                                    throw sneakyThrow(t);
                                }
                            } else {
                                json = ZalneRenNative.INSTANCE.accountDownloadProgress();
                            }
                            result.success(json);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case -1610536884:
                        if (method.equals("batteryExempt")) {
                            result.success(activity.isBatteryOptimizationIgnored());
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case -1508535371:
                        if (method.equals("supportActive")) {
                            AtomicBoolean atomicBoolean = SupportNotifier.supportCheckRunning;
                            // Marks support as active for 86400000 ms, which is 24 hours after the
                            // current wall-clock time, overwriting any earlier deadline.
                            activity.getSharedPreferences("zalneren_support", 0).edit().putLong("active_until", System.currentTimeMillis() + ((long) 86400000)).apply();
                            result.success(true);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case -1465101370:
                        if (method.equals("lastErrorKind")) {
                            result.success(ZalneRenVpnService.lastErrorKind);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case -1435965760:
                        if (method.equals("setLeakGuard")) {
                            // A missing "on" argument counts as enabling the guard, so only an
                            // explicit false turns it off.
                            Boolean on = (Boolean) call.argument("on");
                            TunnelHelper.setLeakGuardEnabled(activity, on != null ? on : true);
                            result.success(true);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case -1172428532:
                        if (method.equals("installedApps")) {
                            MainActivity.startPickedFileTask(activity, result,
                                    new BackgroundTask(activity, 3));
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case -1171146812:
                        if (method.equals("otherVpn")) {
                            result.success(activity.isForeignVpnActive());
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case -1043279247:
                        if (method.equals("installedAppRoutes")) {
                            // A missing "core" list is treated as empty rather than failing, so
                            // the route task always gets a non-null list.
                            List<String> list = (List) call.argument("core");
                            if (list == null) {
                                list = CollectionsKt.emptyList();
                            }
                            // The route task runs in its mode 0 with the list of core packages;
                            // its answer reaches the caller through startPickedFileTask.
                            MainActivity.startPickedFileTask(activity, result, new AppRouteTask(0, activity, list));
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case -926368123:
                        if (method.equals("copySecret")) {
                            String text = (String) call.argument("text");
                            // Rejects both a missing and an empty text before touching the
                            // clipboard, answering with an error instead of success.
                            if (text == null || text.length() == 0) {
                                result.error("нет текста", "копировать нечего", null);
                                return UnitValue.INSTANCE;
                            }
                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(ClipboardManager.class);
                            if (clipboard == null) {
                                // throwIllegalState throws, so the return after it only satisfies
                                // the compiler and no answer is sent on this path.
                                ThrowHelper.throwIllegalState("буфер обмена недоступен");
                                return null;
                            }
                            ClipData clip = ClipData.newPlainText("ZalneRen: ключ", text);
                            // The sensitive-content flag exists from API 33; on those versions the
                            // system hides the clipboard preview of the copied text, while older
                            // versions copy it plainly.
                            if (Build.VERSION.SDK_INT >= 33) {
                                PersistableBundle extras = new PersistableBundle();
                                extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                                clip.getDescription().setExtras(extras);
                            }
                            clipboard.setPrimaryClip(clip);
                            // Follow-up task runs once the 90 second window has passed
                            MainActivity.lastPollTime = SystemClock.elapsedRealtime() + ((long) 90000);
                            // Uses the application context so the delayed task does not keep this
                            // activity alive for the 90 seconds.
                            CoreTask followUp = new CoreTask(activity.getApplicationContext(), 1);
                            MainActivity.mainHandler.postDelayed(followUp, (long) 90000);
                            result.success(true);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case -767559520:
                        if (method.equals("openInstallPermission")) {
                            try {
                                // From API 26, install permission is granted per app on its own
                                // settings page. Older versions only have the global security
                                // screen.
                                activity.startActivity((Build.VERSION.SDK_INT >= 26 ? new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())) : new Intent("android.settings.SECURITY_SETTINGS")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                result.success(true);
                                return UnitValue.INSTANCE;
                            } catch (Throwable e) {
                                Log.w("ZalneRenBridge", "запрос разрешения не открылся", e);
                                result.error("разрешение", "запрос не открылся", null);
                                return UnitValue.INSTANCE;
                            }
                        }
                        break;
                    case -664572875:
                        if (method.equals("blocking")) {
                            // The provider in its mode 1 is run by BridgeTask on the shared
                            // background executor, and that task answers the result, so this
                            // branch returns without replying.
                            DeferredProvider blocking = new DeferredProvider(1);
                            ExecutorService executor2 = MainActivity.backgroundExecutor;
                            executor2.execute(new BridgeTask(blocking, activity, result, 0));
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case -578059717:
                        if (method.equals("pickApk")) {
                            // Only one file picker may be pending at a time, because the single
                            // pendingPickCallback slot is where the picker's outcome is delivered.
                            if (activity.pendingPickCallback != null) {
                                result.error("занято", "выбор файла уже идёт", null);
                                return UnitValue.INSTANCE;
                            }
                            // The callback is stored before the picker starts so the returning
                            // activity result can find it.
                            activity.pendingPickCallback = result;
                            // Accepts any type in the picker but hints at APK and generic binary
                            // MIME types, since some file managers label APK files as
                            // octet-stream.
                            Intent intent2 = new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("*/*").putExtra("android.intent.extra.MIME_TYPES", new String[]{"application/vnd.android.package-archive", "application/octet-stream"});
                            try {
                                // The request code 4218 is what the activity's result handling
                                // must match to route the picked file to the stored callback.
                                activity.startActivityForResult(intent2, 4218);
                                return UnitValue.INSTANCE;
                            } catch (Throwable e2) {
                                // Clears the slot when no picker could start, otherwise every
                                // later pickApk call would be refused as busy.
                                activity.pendingPickCallback = null;
                                result.error("нет проводника", "выбрать файл нечем: " + e2.getMessage(), null);
                                return UnitValue.INSTANCE;
                            }
                        }
                        break;
                    case -524890123:
                        if (method.equals("alwaysOnHint")) {
                            // Runs on a fresh thread rather than the executor; the BackgroundTask2
                            // there answers the result.
                            new Thread(new BackgroundTask2(activity, result)).start();
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case -265375248:
                        if (method.equals("takeLaunchAction")) {
                            // One-shot read: the launch action is taken and cleared, so a second
                            // call after the first returns null.
                            String action = activity.openAction;
                            activity.openAction = null;
                            result.success(action);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case -25120724:
                        if (method.equals("openAutostartSettings")) {
                            List<Intent> candidates;
                            // detectOemFamily returns a family name or null; only the four named
                            // families get vendor screens, and a null or unknown family yields an
                            // empty candidate list.
                            String vendor = MainActivity.detectOemFamily();
                            if (vendor != null) {
                                switch (vendor) {
                                    case "xiaomi":
                                        candidates = SharedUtils.singletonListOf((MainActivity.componentIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")));
                                        break;
                                    case "oppo":
                                        // This family has several known component names across
                                        // device generations, so all are listed in order and the
                                        // first that starts wins.
                                        candidates = CollectionUtils.listOf(new Intent[]{MainActivity.componentIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"), MainActivity.componentIntent("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"), MainActivity.componentIntent("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"), MainActivity.componentIntent("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")});
                                        break;
                                    case "vivo":
                                        candidates = CollectionUtils.listOf(new Intent[]{MainActivity.componentIntent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"), MainActivity.componentIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"), MainActivity.componentIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")});
                                        break;
                                    case "transsion":
                                        candidates = SharedUtils.singletonListOf((MainActivity.componentIntent("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity")));
                                        break;
                                    default:
                                        candidates = CollectionsKt.emptyList();
                                        break;
                                }
                            } else {
                                candidates = CollectionsKt.emptyList();
                            }
                            // Vendor screens first, the app details screen as the last fallback
                            List intents = CollectionUtils.plus(candidates, new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
                            int size = intents.size();
                            boolean opened = false;
                            // Tries each intent in order and stops at the first that starts; for a
                            // family with three vendor screens the list holds four intents, and if
                            // the first two throw, the third is opened and the fourth is never
                            // tried.
                            for (int i = 0; i < size; i++) {
                                Object element = intents.get(i);
                                Intent intent3 = (Intent) element;
                                try {
                                    activity.startActivity(intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                } catch (Throwable th) {
                                    // Logs the component when the intent targets one, or the
                                    // action for the app details fallback, then moves on to the
                                    // next candidate.
                                    Log.i("ZalneRenBridge", "экран автозапуска не открылся: " + (intent3.getComponent() == null ? intent3.getAction() : intent3.getComponent()));
                                    continue;
                                }
                                opened = true;
                                break;
                            }
                            // Answers false only when every candidate, including the app details
                            // screen, failed to start.
                            result.success(opened);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 3241292:
                        if (method.equals("isTv")) {
                            result.success(activity.isTelevision());
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 94563365:
                        if (method.equals("enableNotifications")) {
                            // Opens the notification settings screen when the runtime permission
                            // does not apply (below API 33), is already granted, or the system
                            // will not show a rationale; only a denied permission with a rationale
                            // shows the in-app request, for example API 34, denied, rationale
                            // true.
                            if (Build.VERSION.SDK_INT < 33 || activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED || !activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
                                try {
                                    // From API 26 the app-specific notification screen takes the
                                    // package as an extra; older versions fall back to the app
                                    // details screen.
                                    Intent intent4 = Build.VERSION.SDK_INT >= 26 ? new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()) : new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName()));
                                    activity.startActivity(intent4.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                } catch (Throwable e3) {
                                    Log.w("ZalneRenBridge", "экран уведомлений не открылся", e3);
                                }
                            } else {
                                activity.requestNotificationPermission();
                            }
                            // Answers true whichever path ran, even if the settings screen failed
                            // to open, so the caller cannot rely on this value to know a screen
                            // appeared.
                            result.success(true);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 103167750:
                        if (method.equals("supportNoticeClear")) {
                            SupportNotifier.cancelNotification(activity);
                            result.success(true);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 109757585:
                        if (method.equals("state")) {
                            result.success(ZalneRenVpnService.state);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 109757599:
                        if (method.equals("stats")) {
                            // Stats come from the native core only while the tunnel is connecting
                            // or connected; otherwise the caller gets null.
                            result.success(TunnelHelper.isConnectingOrConnected() ? ZalneRenNative.INSTANCE.stats() : null);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 139748631:
                        if (method.equals("alwaysOnHintDone")) {
                            activity.dismissAlwaysOnHint("человек нажал «Понятно»");
                            result.success(true);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 243683861:
                        if (method.equals("autostartAllowed")) {
                            Boolean allowed;
                            String vendor2 = MainActivity.detectOemFamily();
                            // With no recognised family there is no vendor restriction to check,
                            // so auto-start counts as allowed.
                            if (vendor2 == null) {
                                allowed = true;
                            } else if (vendor2.equals("xiaomi")) {
                                try {
                                    AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
                                    if (appOps != null) {
                                        // Xiaomi keeps the auto-start permission in a hidden app op
                                        Object opMode = AppOpsManager.class.getMethod("checkOpNoThrow", new Class[]{int.class, int.class, String.class}).invoke(appOps, new Object[]{10008, Integer.valueOf(activity.getApplicationInfo().uid), activity.getPackageName()});
                                        // Only MODE_ALLOWED counts as allowed; ignored, errored or
                                        // default modes all report false.
                                        allowed = ((Integer) opMode).intValue() == AppOpsManager.MODE_ALLOWED;
                                    } else {
                                        // A null answer means unknown; it is also given when
                                        // reflection fails and for any other family, so callers
                                        // must treat null apart from false.
                                        allowed = null;
                                    }
                                } catch (Throwable e4) {
                                    Log.i("ZalneRenBridge", "автозапуск Xiaomi не узнать: " + e4.getClass().getSimpleName());
                                    allowed = null;
                                }
                            } else {
                                allowed = null;
                            }
                            result.success(allowed);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 399556122:
                        if (method.equals("accountPrepare")) {
                            String server = (String) call.argument("hostname");
                            if (server == null) {
                                // A missing hostname becomes an empty string, so the route task in
                                // its mode 1 always gets a non-null server.
                                server = "";
                            }
                            MainActivity.startPickedFileTask(activity, result, new AppRouteTask(1, activity, server));
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 530405532:
                        if (method.equals("disconnect")) {
                            // Disconnect is sent as an action to the service and answered at once;
                            // success means the request was sent, not that the tunnel is down.
                            activity.startService(new Intent(activity, ZalneRenVpnService.class).setAction("org.zalneren.vpn.DISCONNECT"));
                            result.success(true);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 553440171:
                        if (method.equals("canInstall")) {
                            // Below API 26 installs from outside a store are governed by the
                            // global setting, which this call does not read, so it answers true
                            // there.
                            boolean canInstall = true;
                            if (Build.VERSION.SDK_INT >= 26) {
                                canInstall = activity.getPackageManager().canRequestPackageInstalls();
                            }
                            result.success(canInstall);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 585909389:
                        if (method.equals("openVpnSettings")) {
                            try {
                                activity.startActivity(new Intent("android.settings.VPN_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                result.success(true);
                            } catch (Throwable e5) {
                                Log.w("ZalneRenBridge", "экран VPN не открылся", e5);
                                // A failure to open the VPN settings is reported as false rather
                                // than as an error.
                                result.success(false);
                            }
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 697919345:
                        if (method.equals("downloadUpdate")) {
                            MainActivity.startPickedFileTask(activity, result,
                                    new BackgroundTask(activity, 0));
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 749975865:
                        if (method.equals("notificationsEnabled")) {
                            result.success(UpdateNotifier.notificationsEnabled(activity));
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 753315482:
                        if (method.equals("appRouteSet")) {
                            String pkg = (String) call.argument("package");
                            // A package name is required because it is the preference key the
                            // route is stored under.
                            if (pkg == null || pkg.length() == 0) {
                                result.error("нет пакета", "поправка без имени пакета", null);
                                return UnitValue.INSTANCE;
                            }
                            String route = (String) call.argument("route");
                            SharedPreferences sp2 = activity.getSharedPreferences("zalneren_app_routes", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = sp2.edit();
                            // Only "direct" and "tunnel" are stored; any other value, including
                            // null, deletes the override, so "auto" or a missing route resets the
                            // package to its default.
                            if (SelfUpdateUtils.areEqual(route, "direct") || SelfUpdateUtils.areEqual(route, "tunnel")) {
                                edit.putString(pkg, route);
                            } else {
                                edit.remove(pkg);
                            }
                            // apply() writes asynchronously, so the success answer can reach the
                            // caller before the preferences file is on disk.
                            edit.apply();
                            result.success(true);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 764796430:
                        if (method.equals("ladderStep")) {
                            // The ladder step is meaningful only while connecting; in every other
                            // state null is returned.
                            result.success(SelfUpdateUtils.areEqual(ZalneRenVpnService.state, "connecting") ? ZalneRenVpnService.ladderStep : null);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 865830109:
                        if (method.equals("accountInit")) {
                            MainActivity.startPickedFileTask(activity, result,
                                    new BackgroundTask(activity, 4));
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 900412033:
                        if (method.equals("installApk")) {
                            String filePath = (String) call.argument("path");
                            if (filePath == null || filePath.length() == 0) {
                                result.error("нет файла", "установка без файла", null);
                                return UnitValue.INSTANCE;
                            }
                            try {
                                // The install listener in its mode 0 holds the result and answers
                                // it once the installer reports; this branch only answers when
                                // starting the installer throws.
                                activity.installUpdate(filePath, new InstallListener(0, result));
                            } catch (Throwable e6) {
                                Log.e("ZalneRenBridge", "установщик не открылся", e6);
                                String message = e6.getMessage();
                                result.error("установщик", message == null ? "не вышло" : message, null);
                            }
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 951351530:
                        if (method.equals("connect")) {
                            String config = (String) call.argument("config");
                            // A missing or empty config is rejected before any VPN permission
                            // check.
                            if (config == null || config.length() == 0) {
                                result.error("нет настроек", "подключение без настроек туннеля", null);
                                return UnitValue.INSTANCE;
                            } else if (VpnService.prepare(activity) != null) {
                                Intent deeplinkIntent = VpnService.prepare(activity);
                                if (deeplinkIntent == null) {
                                    activity.startVpn(config);
                                    result.success(true);
                                    return UnitValue.INSTANCE;
                                } else if (activity.vpnPermissionCallback != null) {
                                    result.error("уже спрашиваем", "окно согласия уже открыто", null);
                                    return UnitValue.INSTANCE;
                                } else {
                                    // The result and config are parked on the activity so that the
                                    // consent outcome for request code 4217 can start the tunnel
                                    // with this config and answer the original caller.
                                    activity.vpnPermissionCallback = result;
                                    activity.pendingVpnConfig = config;
                                    activity.startActivityForResult(deeplinkIntent, 4217);
                                    return UnitValue.INSTANCE;
                                }
                            } else {
                                // Consent already granted, so the tunnel starts at once and the
                                // call succeeds without a dialog.
                                activity.startVpn(config);
                                result.success(true);
                                return UnitValue.INSTANCE;
                            }
                        }
                        break;
                    case 1015297259:
                        if (method.equals("requestBatteryExemption")) {
                            result.success(activity.openBatterySettings());
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 1156846395:
                        if (method.equals("autostartVendor")) {
                            result.success(MainActivity.detectOemFamily());
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 1319613698:
                        if (method.equals("leakGuard")) {
                            result.success(TunnelHelper.isLeakGuardEnabled(activity));
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 1391605452:
                        if (method.equals("lockedDown")) {
                            // The BackgroundTask in its mode 2 is run by BridgeTask on the shared
                            // executor, which answers the result off the calling thread.
                            BackgroundTask backgroundTask = new BackgroundTask(activity, 2);
                            ExecutorService executor3 = MainActivity.backgroundExecutor;
                            executor3.execute(new BridgeTask(backgroundTask, activity, result, 0));
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 1484112759:
                        if (method.equals("appVersion")) {
                            try {
                                // getPackageInfo declares a checked NameNotFoundException, which
                                // is rethrown unchecked; for the app's own package it is not
                                // expected.
                                result.success(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
                            } catch (Throwable t) {
                                throw sneakyThrow(t);
                            }
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 1646586850:
                        if (method.equals("appsChanged")) {
                            // The service is told about app changes only when the tunnel is not
                            // fully disconnected; either way the call answers true.
                            if (!TunnelHelper.isDisconnected()) {
                                try {
                                    List<String> list2 = (List) call.argument("core");
                                    if (list2 == null) {
                                        list2 = CollectionsKt.emptyList();
                                    }
                                    // putStringArrayListExtra needs an ArrayList, so the list is
                                    // copied into one even when it arrived as another List type.
                                    activity.startService(new Intent(activity, ZalneRenVpnService.class).setAction("org.zalneren.vpn.APPS_CHANGED").putStringArrayListExtra("org.zalneren.vpn.CORE", new ArrayList(list2)));
                                } catch (Throwable e7) {
                                    Log.w("ZalneRen", "службе про список приложений не сказали", e7);
                                }
                            }
                            result.success(true);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 1674878216:
                        if (method.equals("connectedRelay")) {
                            result.success(ZalneRenVpnService.connectedRelay);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 1715655492:
                        if (method.equals("appRoutesReset")) {
                            // Clears every per-app override at once; afterwards appRouteSet starts
                            // from an empty store.
                            activity.getSharedPreferences("zalneren_app_routes", Context.MODE_PRIVATE).edit().clear().apply();
                            result.success(true);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 1813619618:
                        if (method.equals("accountRequest")) {
                            String action = (String) call.argument("request");
                            // An empty or missing request name is refused; a missing fields
                            // argument becomes an empty string.
                            if (action != null && action.length() != 0) {
                                String accountFields = (String) call.argument("fields");
                                MainActivityCallback callback = new MainActivityCallback(activity, 1);
                                MainActivity mainActivity = activity;
                                // Builds a mode 1 handler for this action, which performs the
                                // native request; BridgeTask runs it on a new thread with the
                                // callback and answers the result.
                                BridgeHandler bridgeHandler = new BridgeHandler(action, accountFields != null ? accountFields : "", activity);
                                new Thread(new BridgeTask(bridgeHandler, callback, mainActivity, result, 1)).start();
                                return UnitValue.INSTANCE;
                            }
                            result.error("нет запроса", "запрос без имени", null);
                            return UnitValue.INSTANCE;
                        }
                        break;
                    case 1989246226:
                        if (method.equals("lastError")) {
                            result.success(ZalneRenVpnService.lastError);
                            return UnitValue.INSTANCE;
                        }
                        break;
                }
                // Reached for any name not matched above, including a hash match whose equals
                // check failed.
                result.notImplemented();
                return UnitValue.INSTANCE;
            default:
                // Mode 1: request holds the action name and reply holds the JSON field string set
                // by the second constructor.
                final String action2 = (String) this.request;
                final String fields2 = (String) this.reply;
                MainActivity mainActivity2 = this.activity;
                ExecutorService executor4 = MainActivity.backgroundExecutor;
                boolean isUpdate = false;
                // The native core performs the request and returns its raw JSON reply, which may
                // be null; every later step works from this value.
                String raw = ZalneRenNative.INSTANCE.accountRequest(action2, fields2);
                // On logout, support state is wiped and its notification cancelled before
                // NetworkUtils.onLogout runs; a failure in the wipe is only logged so onLogout
                // still runs.
                if (SelfUpdateUtils.areEqual(action2, "logout")) {
                    try {
                        AtomicBoolean atomicBoolean2 = SupportNotifier.supportCheckRunning;
                        mainActivity2.getClass();
                        mainActivity2.getSharedPreferences("zalneren_support", 0).edit().clear().apply();
                        SupportNotifier.cancelNotification(mainActivity2);
                    } catch (Throwable e8) {
                        Log.w("ZalneRenBridge", "память поддержки при выходе не стёрта", e8);
                    }
                    int watchdog = TunnelWatchdog.REQUEST_CODE;
                    NetworkUtils.onLogout(mainActivity2);
                }
                // For actions that change the account or key, a reply without the quoted text
                // "error" clears the stored handshake clock; a null reply counts as empty and also
                // clears it, while {"error":"x"} leaves it.
                if (CollectionUtils.listOf(new String[]{"rotate_key", "login", "register", "logout"}).contains(action2) && !StringUtils.contains(raw == null ? "" : raw, "\"error\"", false)) {
                    ZalneRenVpnService.Companion.getClass();
                    mainActivity2.getClass();
                    try {
                        // Failures to clear the handshake clock are ignored so that they cannot
                        // hide the account reply from the caller.
                        mainActivity2.getSharedPreferences("zalneren-tunnel", 0).edit().remove("handshake_clock").apply();
                    } catch (Throwable th2) {
                    }
                }
                switch (action2.hashCode()) {
                    case -690213213:
                        if (action2.equals("register")) {
                            mainActivity2.getClass();
                            // Only a reply classed as a network error is retried through the
                            // bypass path; any other reply, success or server error, is returned
                            // as is.
                            if (MainActivity.isNetworkErrorResponse(raw)) {
                                // The activity lock lets only one bypass retry run at a time, for
                                // both login and register.
                                synchronized (mainActivity2.lock) {
                                    raw = mainActivity2.retryThroughBypass(action2, raw, fields2);
                                }
                            }
                            return raw;
                        }
                        break;
                    case 103149417:
                        if (action2.equals("login")) {
                            mainActivity2.getClass();
                            if (MainActivity.isNetworkErrorResponse(raw)) {
                                synchronized (mainActivity2.lock) {
                                    raw = mainActivity2.retryThroughBypass(action2, raw, fields2);
                                }
                            }
                            return raw;
                        }
                        break;
                    case 144316384:
                        if (action2.equals("check_update")) {
                            mainActivity2.getClass();
                            try {
                                // A null or unparsable reply leaves isUpdate false instead of
                                // failing, so the local update check below still gets a chance.
                                JSONObject parsed = raw != null ? new JSONObject(raw) : null;
                                isUpdate = parsed != null && SelfUpdateUtils.areEqual(parsed.optString("response"), "update");
                            } catch (Throwable th3) {
                            }
                            // An "update" response from the account server is shown through the
                            // update notifier and the raw reply is returned unchanged.
                            if (isUpdate) {
                                UpdateNotifier updateNotifier2 = UpdateNotifier.INSTANCE;
                                UpdateNotifier.parseUpdateResponse(mainActivity2, raw);
                            } else if (!UpdateManager.downloadLock.isLocked() && SystemDownloadUpdater.isVpnActive(mainActivity2)) {
                                String str = "";
                                try {
                                    // Reads the caller's "current" version from the fields JSON;
                                    // with {"current":"1.4"} the check uses 1.4, and missing or
                                    // invalid fields leave an empty string so the app's own
                                    // version name is used.
                                    JSONObject current = new JSONObject(fields2);
                                    str = current.optString("current", str);
                                } catch (Throwable ignored) {
                                }
                                String fresh;
                                try {
                                    fresh = SystemDownloadUpdater.checkUpdate(mainActivity2, str.length() == 0 ? mainActivity2.getAppVersionName() : str, false);
                                } catch (Throwable t) {
                                    // checkUpdate declares checked exceptions, which are rethrown
                                    // unchecked.
                                    throw sneakyThrow(t);
                                }
                                // A non-null direct check result replaces the server reply both
                                // for the notifier and for the caller; a null one falls through to
                                // returning the original reply.
                                if (fresh != null) {
                                    UpdateNotifier updateNotifier3 = UpdateNotifier.INSTANCE;
                                    UpdateNotifier.parseUpdateResponse(mainActivity2, fresh);
                                    return fresh;
                                }
                            }
                            return raw;
                        }
                        break;
                }
                // Any other action, and logout, returns the native reply unchanged after the side
                // effects above.
                return raw;
        }
    }

    /**
     * Mode 1 constructor; the argument order is action, fields, activity, unlike the mode 0
     * constructor, and the fields string must not be null when get() runs.
     */
    public BridgeHandler(String request, String reply, MainActivity activity) {
        this.mode = 1;
        this.request = request;
        this.reply = reply;
        this.activity = activity;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Java does not check generic exception types here, so the cast passes and the Throwable
        // escapes as is; the RuntimeException return type lets callers write throw sneakyThrow(t)
        // so the compiler sees the branch end.
        throw (T) thrown;
    }
}
