/*
 * Collects the app's background chores around the VPN tunnel and its self-update. It queues
 * reports in shared preferences and later delivers them through the native core, together with
 * reasons for earlier process exits. It keeps the app routed outside the tunnel while an installer
 * runs, using three shared timestamps (openedAt, lastQuickExitAt, holdUntil) that captureDeadline
 * folds into one remaining time. It also sends account requests as JSON to the native core, takes
 * a snapshot of the device's networks, finds native libraries inside the installed APK files, and
 * implements a JSON method codec plus profile-installer diagnostics whose behaviour depends on the
 * instance's kind.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zalneren.zalneren_app.MainActivity;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.zalneren.vpn.ZalneRenNative;
import org.zalneren.vpn.ZalneRenVpnService;

/**
 * One class serves several unrelated interfaces; instances carry no state except kind, which the
 * interface methods switch on, while the static methods need no instance at all.
 */
public class VpnSessionGuard
        implements ProfileDiagnostics, MethodCodec, ProfileResultCallback, ChannelMethodHandler, ByteMessageHandler, ContextKey {

    /**
     * Read by handleMethodCall, reportCompressed and reportResult: kind 27 silences both
     * diagnostic methods, and kinds 14 and any unmatched value answer method calls with a null
     * success.
     */
    public final int kind;
    public static final VpnSessionGuard kindZero = new VpnSessionGuard(0);
    // The coroutine context key of the job (kindOne is the key of the dispatcher).
    public static final VpnSessionGuard KEY = kindZero;
    public static final Object monitorLock = new Object();
    public static final VpnSessionGuard kindOne = new VpnSessionGuard(1);
    public static final VpnSessionGuard kindTwo = new VpnSessionGuard(2);
    public static final VpnSessionGuard kindThree = new VpnSessionGuard(3);
    /**
     * Guards the read-modify-write of the pending_notes preference so that queueDeferredReport and
     * flushPendingNotes cannot lose or duplicate a note when they run on different threads.
     */
    public static final VpnSessionGuard exitReportsLock = new VpnSessionGuard(4);

    /**
     * When set, its channel is used as a WindowMarkWriter and its two suppliers give the other two
     * fields of the mark that onUpdaterOpened writes; onUpdaterFinished clears the mark through
     * the same writer.
     */
    public static volatile MethodChannel updaterChannel;

    /**
     * Minimum wait used by a non-strict waitForInstall while the service state is still
     * connecting, so a short caller timeout is stretched to 90 seconds in that case.
     */
    static final long CONNECTING_SERVICE_GRACE_MS = 90_000L;

    public static volatile DeferredProvider channelHandle;

    public static volatile Intent launchIntent;

    /**
     * elapsedRealtime at which the installer window opened; 0 means no window is open, which makes
     * onUpdaterFinished return early and drops the three-hour term from captureDeadline.
     */
    public static volatile long openedAt;
    /**
     * elapsedRealtime of an installer window that closed in under two seconds; while nonzero,
     * captureDeadline keeps the app outside the tunnel for one hour after it.
     */
    public static volatile long lastQuickExitAt;

    /**
     * elapsedRealtime until which the app must stay outside the tunnel; it is mostly raised with
     * Math.max, and only onUpdaterFinished, after a normal close, sets it outright.
     */
    public static volatile long holdUntil;

    public static final VpnSessionGuard kindFive = new VpnSessionGuard(5);
    public static final VpnSessionGuard kindSix = new VpnSessionGuard(6);
    public static final VpnSessionGuard kindSeven = new VpnSessionGuard(7);

    public static final VpnSessionGuard kindTen = new VpnSessionGuard(10);
    /**
     * Serializes getOpenToken so that two threads can't both find no token and store different
     * random tokens.
     */
    public static final VpnSessionGuard openTokenLock = new VpnSessionGuard(11);
    public static final VpnSessionGuard kindTwelve = new VpnSessionGuard(12);

    /**
     * Registers a second instance of kind 19 as the handler of the flutter/deferredcomponent
     * channel, using the standard codec; this instance itself takes kind 20.
     */
    public VpnSessionGuard(ChannelMessenger messenger) {
        this.kind = 20;
        VpnSessionGuard handler = new VpnSessionGuard(19, this);
        new MethodChannel(messenger, "flutter/deferredcomponent", Codecs.STANDARD).bind(handler);
        BridgeCall.instance().getClass();
    }

    public VpnSessionGuard(int kind, Object owner) {
        this.kind = kind;
    }

    public VpnSessionGuard(int kind) {
        this.kind = kind;
    }

    /**
     * Generic trick for throwing a checked Throwable without declaring it: the unchecked cast to T
     * is erased at runtime, so the original exception propagates unchanged, and the declared
     * return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Appends a note (current time, kind, text) to the pending_notes preference so it can be
     * reported later by flushPendingNotes. Any failure is swallowed, so queuing a report never
     * breaks the caller.
     */
    public static final void queueDeferredReport(Context context, String kind, String text) {
        context.getClass();
        try {
            SharedPreferences prefs = context.getSharedPreferences("zalneren_exit_reports", Context.MODE_PRIVATE);
            synchronized (exitReportsLock) {
                List stored = null;
                String raw = prefs.getString("pending_notes", null);
                if (raw != null) {
                    // Entries that are empty after splitting are dropped, so a blank or trailing
                    // separator never becomes an empty note.
                    Iterable lines = StringUtils.split(raw, new char[]{}, 6);
                    ArrayList nonEmpty = new ArrayList<>();
                    stored = nonEmpty;
                    for (Object line : lines) {
                        if (((String) line).length() > 0) {
                            nonEmpty.add(line);
                        }
                    }
                }
                // If no notes are stored yet, an empty list is used, so the first note starts a
                // fresh list.
                ArrayList updated = NetworkUtils.plus(stored == null ? CollectionsKt.emptyList() : stored,
                        new Note(System.currentTimeMillis(), kind, text));
                // Entries are stored joined with newlines; apply writes asynchronously, but the
                // in-memory value is updated at once, so a later read under the same lock sees it.
                prefs.edit().putString("pending_notes", CollectionUtils.joinToString(updated, "\n", null, null, null, 62)).apply();
            }
            Log.w("ZalneRen", "весть отложена до подъёма службы: " + text);
        } catch (Throwable e) {
        }
    }

    /**
     * Queues the note, then starts a new thread running a CoreTask on the application context
     * (falling back to the service itself if that is null), so the service's context is not held
     * by the task.
     */
    public static final void queueReportAndWake(ZalneRenVpnService service, String kind, String text) {
        service.getClass();
        queueDeferredReport(service, kind, text);
        Context applicationContext = service.getApplicationContext();
        Context context = applicationContext != null ? applicationContext : service;
        new Thread(new CoreTask(context, 0)).start();
    }

    private final void clearState() {
    }

    /**
     * Returns the result object of the tuning account request, or null when the core gives no
     * successful answer.
     */
    public static JSONObject getTuning() {
        return requestAccount(new JSONObject(), "tuning");
    }

    /**
     * Asks the core whether to switch protocol on this network. It returns a SpeedChange only when
     * the answer sets switch to true, the advised protocol is in PREFERRED_PROTOCOLS, and it
     * differs from the current mode; otherwise it returns null.
     */
    public static SpeedChange fetchBypassAdvice(String network, String mode) throws JSONException {
        network.getClass();
        // An empty network key returns null without sending any request.
        if (network.length() != 0) {
            JSONObject args = new JSONObject().put("network", network).put("mode", mode);
            JSONObject response = requestAccount(args, "bypass_advice");
            if (response != null && response.optBoolean("switch", false)) {
                String advice = response.optString("");
                if (TransportCatalog.PREFERRED_PROTOCOLS.contains(advice)
                        && !SelfUpdateUtils.areEqual(advice, mode)) {
                    return new SpeedChange(Objects.requireNonNull(advice),
                            Objects.requireNonNull(response.optString("why")),
                            response.optLong(""), response.optLong(""));
                }
            }
        }
        return null;
    }

    /**
     * Runs at startup to report what happened since the last run: a version change, queued notes,
     * and, on API 30 and above, process exits not yet reported. All steps swallow their own
     * failures.
     */
    public static void reportPreviousExits(Context context) {
        String appVer;
        try {
            appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (appVer == null) {
                appVer = "";
            }
        } catch (Throwable e) {
            appVer = "";
        }
        String deviceAndApp = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + (appVer.length() > 0 ? "".concat(appVer) : "");
        // The version is stored every time it changes, but update_applied is sent only when an
        // earlier version was recorded, so the first install reports nothing.
        if (appVer.length() != 0) {
            try {
                SharedPreferences prefs = context.getSharedPreferences("zalneren_exit_reports", Context.MODE_PRIVATE);
                String lastKnown = prefs.getString("last_version", null);
                if (!SelfUpdateUtils.areEqual(lastKnown, appVer)) {
                    prefs.edit().putString("last_version", appVer).apply();
                    if (lastKnown != null) {
                        ZalneRenNative.INSTANCE.accountReport("update_applied", lastKnown + "" + appVer, deviceAndApp);
                    }
                }
            } catch (Throwable e) {
            }
        }
        // Queued notes are sent before exit reasons, and this happens even when the version could
        // not be read.
        flushPendingNotes(context);
        // ApplicationExitInfo exists only from API 30, so older devices skip the exit scan.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                SharedPreferences prefs2 = context.getSharedPreferences("zalneren_exit_reports", Context.MODE_PRIVATE);
                ActivityManager am = context.getSystemService(ActivityManager.class);
                if (am == null) {
                    return;
                }

                Iterable exits = AccessibilityCompat.getProcessExitReasons(am, context.getPackageName());
                exits.getClass();
                // Without a stored marker, only exits from the last 24 hours (86400000 ms) are
                // considered, so a fresh install doesn't report an old history.
                long lastMs = prefs2.getLong("last_reported_at", System.currentTimeMillis() - 86400000L);
                ArrayList list1 = new ArrayList();
                for (Object info0 : exits) {
                    if (((ApplicationExitInfo) info0).getTimestamp() > lastMs) {
                        list1.add(info0);
                    }
                }
                // The largest timestamp is found by a full scan rather than taken from the sorted
                // order, so the new marker doesn't depend on how KeyedComparator(3) orders the
                // entries.
                List freshExits = CollectionUtils.sortedWith(list1, new KeyedComparator(3));
                if (!freshExits.isEmpty()) {
                    SharedPreferences.Editor editor0 = prefs2.edit();
                    Iterator iterator0 = freshExits.iterator();
                    if (!iterator0.hasNext()) {
                        throw new NoSuchElementException();
                    }
                    long newMaxMs = ((ApplicationExitInfo) iterator0.next()).getTimestamp();
                    while (iterator0.hasNext()) {
                        long ms = ((ApplicationExitInfo) iterator0.next()).getTimestamp();
                        if (newMaxMs < ms) {
                            newMaxMs = ms;
                        }
                    }
                    // The marker is saved before any report is sent, so a crash while reporting
                    // can't cause the same exits to be reported twice.
                    editor0.putLong("last_reported_at", newMaxMs).apply();
                    // tunnel_up was recorded by other code; it tells whether the tunnel was up
                    // when the process died, and it affects both the advice decision and the
                    // report text.
                    boolean wasTunnelUp = prefs2.getBoolean("tunnel_up", false);
                    String release = Build.VERSION.RELEASE;
                    int sdk = Build.VERSION.SDK_INT;
                    String currentVer = null;
                    try {
                        currentVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    } catch (Throwable e) {
                    }
                    String deviceLine = "Android " + release + " (API " + sdk + ")"
                            + (currentVer != null ? "" + currentVer : "");
                    Iterator iterator1 = freshExits.iterator();
                    boolean anyLowMemory = false;
                    while (iterator1.hasNext()) {
                        ApplicationExitInfo info = (ApplicationExitInfo) iterator1.next();
                        // Advice is needed if any exit happened with the tunnel up and an
                        // importance of 230 or less, and either reasonKey maps its reason without
                        // the foreground flag, or it was a user-requested stop on API 34 and
                        // above.
                        if (wasTunnelUp && info.getImportance() <= 230
                                && (PanicReasons.reasonKey(info.getReason(), false, 0) != null
                                || (info.getReason() == ApplicationExitInfo.REASON_USER_REQUESTED
                                && Build.VERSION.SDK_INT >= 34))) {
                            anyLowMemory = true;
                        }
                        // The same importance test, passed to reasonKey with the real SDK level,
                        // lets it pick a different key for a process that was in the foreground.
                        boolean wasForegroundService = wasTunnelUp && info.getImportance() <= 230;
                        String key = PanicReasons.reasonKey(info.getReason(), wasForegroundService,
                                Build.VERSION.SDK_INT);
                        // Exits whose reason reasonKey doesn't map give null and are skipped
                        // silently; each mapped exit becomes one service_panic report whose line
                        // includes its age in minutes.
                        if (key != null) {
                            String line = PanicReasons.describeExit(key, wasTunnelUp,
                                    (System.currentTimeMillis() - info.getTimestamp()) / 60000L, info.getImportance(),
                                    info.getStatus(), info.getRss(), info.getDescription());
                            Log.w("ZalneRen", "прошлый выход: " + line);
                            ZalneRenNative.INSTANCE.accountReportWay("service_panic", line, deviceLine, "", "none");
                        }
                    }

                    // The flag is cleared after the scan so the next run doesn't treat newer exits
                    // as tunnel-up deaths unless the flag is set again.
                    try {
                        context.getSharedPreferences("zalneren_exit_reports", Context.MODE_PRIVATE).edit()
                                .putBoolean("tunnel_up", false).apply();
                    } catch (Throwable e) {
                    }
                    if (anyLowMemory) {
                        showKillAdvice(context, prefs2);
                    }
                }
            } catch (Throwable exc) {
                Log.d("ZalneRen", "причины прошлых выходов не прочитаны", exc);
            }
        }
    }

    public void onNodeInfo(AccessibilityNodeInfo accessibilityNodeInfo, NodeRange nodeVisitor) {
    }

    /**
     * Builds a short reason text for a gateway that doesn't answer. Empty parts are dropped and
     * the rest are joined with "; " within a fixed length, then wrapped in the fixed prefix and a
     * closing parenthesis.
     */
    public static String buildBypassSummary(String network, long ageMs, long failingForMs, String tuneLine, String solutionsLine) {
        network.getClass();
        tuneLine.getClass();
        // A negative age means unknown, and its part becomes empty so the filter below drops it.
        Iterable parts = CollectionUtils.listOf(new String[]{network,
                ageMs >= 0L ? Strings.formatAgo(ageMs, "данные были ", " с назад") : "",
                solutionsLine,
                failingForMs >= 0L ? Strings.formatAgo(failingForMs, "первая проба без ответа ", " с назад") : "",
                tuneLine});
        ArrayList list1 = new ArrayList();

        for (Object element : parts) {
            if (((String) element).length() > 0) {
                list1.add(element);
            }
        }

        // Joins parts while the whole line stays within the length budget
        String message = "";
        for (String part : (Iterable<String>) list1) {
            String candidate = message.length() == 0 ? part : message + "; " + part;
            // The 14 reserved characters match the wrapper's prefix plus ")", so the final text
            // stays within 110 characters. A part that doesn't fit is skipped, but later shorter
            // parts can still be added: with 90 characters joined, a 10-character part gives 102 +
            // 14 = 116 and is skipped.
            if (candidate.length() + 14 <= 110) {
                message = candidate;
            }
        }

        // With no part left, only the bare phrase is returned, without empty parentheses.
        if (message.length() == 0) {
            return "шлюз молчит";
        }
        return Strings.concat("шлюз молчит (", message, ")");
    }

    /**
     * Sends the network key to the core as bypass_network and ignores the answer.
     */
    public static void reportNetwork(NetworkSnapshot state) {
        JsonMap values = new JsonMap(8);
        values.put("network", state.network);
        long carrier = state.carrier;
        // carrier and validated are sent only for a nonzero carrier, which readNetworkSnapshot's
        // fallbacks set to 0 when no network was found.
        if (carrier != 0L) {
            values.put("carrier", carrier);
            values.put("validated", state.validated);
        }
        // The map is frozen before use, and a map with no entries is replaced by the shared
        // JsonMap.EMPTY.
        values.checkIsMutable();
        values.readOnly = true;
        if (values.count <= 0) {
            values = JsonMap.EMPTY;
        }
        requestAccount(new JSONObject(values), "bypass_network");
    }

    /**
     * Same as reportRelayFailed with no minutes and the why value it is given here; as there, an
     * empty network or relay list sends nothing.
     */
    public static void reportRelayFailedNow(String network, List relays) {
        reportRelayFailed(network, relays, 0, "");
    }

    /**
     * Decides whether an update may be installed now, returning true once the app runs outside the
     * tunnel and false when it gives up. It first raises holdUntil to at least ten minutes ahead,
     * so captureDeadline keeps the app outside the tunnel while installing. Interruptions of the
     * sleeps propagate through rethrow.
     */
    public static final boolean waitForInstall(long timeoutMs, String label, boolean strict) {
        try {
            holdUntil = Math.max(holdUntil, SystemClock.elapsedRealtime() + 600_000L);
            boolean slotReachable = TunnelHelper.postToService();
            // If the app is already outside the tunnel, it may still be about to enter it while
            // the service is connecting, so that case is checked again before returning true.
            if (!TunnelHelper.isInsideTunnelActive()) {
                boolean insideNow;
                if (slotReachable && SelfUpdateUtils.areEqual(ZalneRenVpnService.state, "connecting")
                        && !SelfUpdateUtils.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                    CountDownLatch latch = new CountDownLatch(1);
                    // The DeferredTask posted to the main looper counts the latch down; the wait
                    // is capped at three seconds, so a busy main thread only delays this check.
                    new Handler(Looper.getMainLooper()).post(new DeferredTask(6, latch));
                    latch.await(3000L, TimeUnit.MILLISECONDS);
                    insideNow = TunnelHelper.isInsideTunnelActive();
                } else {
                    insideNow = false;
                }
                // Outside the tunnel with no connecting service in the way: installing can start
                // at once.
                if (!insideNow) {
                    Strings.log("установка (", label, "): приложение мимо тоннеля — ставить можно сразу", "ZalneRenUpdate");
                    return true;
                }
            }

            if (!slotReachable) {
                Strings.log("установка (", label, "): службы нет — жду, пока закроется прежний тоннель", "ZalneRenUpdate");
            }
            // Blocking the main thread in the loop below would freeze the UI, so a main-thread
            // caller gets false at once; holdUntil was already raised, so the app still leaves the
            // tunnel later.
            if (SelfUpdateUtils.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                Log.w("ZalneRenUpdate", "установка (" + label + "): зовут с главного потока — выношу, но не жду");
                return false;
            }
            Log.i("ZalneRenUpdate", "установка (" + label + "): приложение внутри тоннеля — выношу его мимо и жду");
            long startedAt = SystemClock.elapsedRealtime();
            // Polls every 200 ms until the app is outside the tunnel or the budget runs out.
            while (true) {
                long waited = SystemClock.elapsedRealtime() - startedAt;
                long budget;
                // The budget is recomputed on each pass, so if the service leaves the connecting
                // state, a non-strict wait shrinks back to timeoutMs, and the loop can end at once
                // if more time has already passed.
                if (!strict) {
                    if (SelfUpdateUtils.areEqual(ZalneRenVpnService.state, "connecting")) {
                        budget = Math.max(timeoutMs, CONNECTING_SERVICE_GRACE_MS);
                    } else {
                        budget = timeoutMs;
                    }
                } else {
                    budget = timeoutMs;
                }
                if (waited >= budget) {
                    Log.w("ZalneRenUpdate", "установка (" + label + "): приложение из тоннеля не вышло за "
                            + (SystemClock.elapsedRealtime() - startedAt) / 1000L + "");
                    return false;
                }
                if (!TunnelHelper.isInsideTunnelActive()) {
                    // After leaving the tunnel it waits another three seconds before reporting
                    // success, giving the change time to take effect before the installer starts.
                    Thread.sleep(3_000L);
                    Log.i("ZalneRenUpdate", "установка (" + label + "): приложение мимо тоннеля через "
                            + (SystemClock.elapsedRealtime() - startedAt) / 100L / 10.0 + " с — отдаю установщику");
                    return true;
                }
                Thread.sleep(200L);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private final void onResultIgnored(int size, Object bytes) {
    }

    /**
     * Reports to the core that these relays failed on this network. minutes is added only when
     * positive and why only when non-empty, and an empty network or relay list sends nothing.
     */
    public static void reportRelayFailed(String network, List relays, int minutes, String why) {
        try {
            network.getClass();
            if (network.length() == 0 || relays.isEmpty()) {
                return;
            }
            JSONObject args = new JSONObject().put("network", network).put("relays", new JSONArray(relays));
            if (minutes > 0) {
                args.put("minutes", minutes);
            }
            if (why.length() > 0) {
                args.put("why", why);
            }
            requestAccount(args, "relay_failed");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Validates a saved installer-window mark made of three fields (boot count, time, update
     * time), the same count onUpdaterOpened writes, and returns the saved time or 0. Any missing
     * or unparsable field gives 0.
     */
    public static final long parseWindowStamp(String contents, int bootCount, long updateTime, long nowMs) {
        if (contents == null) {
            return 0L;
        }
        String trimmed = StringUtils.trim(contents).toString();
        if (trimmed == null) {
            return 0L;
        }
        List parts = StringUtils.split(trimmed, new char[]{}, 6);
        if (parts.size() != 3) {
            return 0L;
        }
        Integer savedBoot = StringUtils.toIntOrNull((String) parts.get(0));
        if (savedBoot == null) {
            return 0L;
        }
        Long savedAt = StringUtils.toLongOrNull((String) parts.get(1));
        if (savedAt == null) {
            return 0L;
        }
        Long savedUpdateTime = StringUtils.toLongOrNull((String) parts.get(2));
        if (savedUpdateTime == null) {
            return 0L;
        }
        long savedAtMs = savedAt;
        // The mark is trusted only from the same boot and the same update time, at a time not in
        // the future, and less than three hours old. For example, a mark saved at 1000 with nowMs
        // 5000 returns 1000, and one saved at 1000 with nowMs 900 returns 0.
        if (bootCount < 0 || savedBoot != bootCount || savedUpdateTime != updateTime || savedAtMs <= 0L
                || savedAtMs > nowMs || nowMs - savedAtMs >= 10_800_000L) {
            return 0L;
        }
        return savedAtMs;
    }

    private final void handleCallPending(BridgeCall call, BridgeResult result) {
    }

    /**
     * Detaches the current DnsResolver under its lock and then closes it on a separate thread.
     * lastProbeMillis is raised by one even when no resolver is set.
     */
    public static void closeDnsCall() {
        DnsResolver m;
        synchronized (DnsResolver.lock) {
            DnsResolver.lastProbeMillis = DnsResolver.lastProbeMillis + 1L;
            m = DnsResolver.instance;
            if (m == null) {
                return;
            }
            // Before the instance is dropped, its SSID and failure time are kept in the static
            // last-network fields, so they remain readable after the close.
            DnsResolver.lastNetworkName = DnsResolver.lastSsid;
            DnsResolver.lastNetworkChangeMillis = m.lastFailureMillis;
            DnsResolver.instance = null;
            DnsResolver.lastSsid = "";
        }
        Log.i("ZalneRenVideo", "посредник DNS звонка снят: звонков нет");
        // The close runs outside the lock on a daemon thread, so a slow close holds up neither
        // lock holders nor the caller, and it doesn't keep the process alive.
        Thread thread = new Thread(new DeferredTask(0, m), "zalneren-call-dns-close");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Takes all queued notes out of preferences and sends each as a report with its age in
     * minutes. A note is removed before it is sent, so it is delivered at most once, and a failed
     * report is just dropped.
     */
    public static final void flushPendingNotes(Context context) {
        context.getClass();
        ArrayList notes;
        try {
            SharedPreferences prefs = context.getSharedPreferences("zalneren_exit_reports", Context.MODE_PRIVATE);
            synchronized (exitReportsLock) {
                String raw = prefs.getString("pending_notes", null);
                if (raw == null) {
                    return;
                }
                // Removal and parsing happen under the lock, so a note queued at the same moment
                // lands either in this batch or in a new list, never in both.
                prefs.edit().remove("pending_notes").apply();
                Iterable lines = StringUtils.split(raw, new char[]{}, 6);
                notes = new ArrayList();
                for (String line : (Iterable<String>) lines) {
                    // Lines that NetworkUtils.parseNote can't read are dropped rather than
                    // stopping the whole batch.
                    Note parsed = NetworkUtils.parseNote(line);
                    if (parsed != null) {
                        notes.add(parsed);
                    }
                }
            }
        } catch (Throwable e) {
            return;
        }
        if (!notes.isEmpty()) {
            String release = Build.VERSION.RELEASE;
            int sdk = Build.VERSION.SDK_INT;
            String pkgVer = null;
            try {
                pkgVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Throwable e) {
            }
            String deviceAndApp = "Android " + release + " (API " + sdk + ")" + (pkgVer != null ? "".concat(pkgVer) : "");
            long now2 = System.currentTimeMillis();
            Iterator it2 = notes.iterator();
            while (it2.hasNext()) {
                Note note = (Note) it2.next();
                long minutesAgo = (now2 - note.atMs) / 60_000L;
                // If the clock moved backwards since the note was queued, the negative age is
                // clamped to zero.
                if (minutesAgo < 0L) {
                    minutesAgo = 0L;
                }
                String body = note.text + ", " + minutesAgo + " мин назад";
                Log.w("ZalneRen", "отложенная весть: ".concat(body));
                try {
                    String kind = note.kind;
                    // The note kind selects the report type: abort gives attempt_aborted, and
                    // kinds not matched by either test give service_panic.
                    if (SelfUpdateUtils.areEqual(kind, "")) {
                        ZalneRenNative.INSTANCE.accountReportWay("vpn_permission_denied", body, deviceAndApp, "", "none");
                    } else if (SelfUpdateUtils.areEqual(kind, "abort")) {
                        ZalneRenNative.INSTANCE.accountReportWay("attempt_aborted", body, deviceAndApp, "", "none");
                    } else {
                        ZalneRenNative.INSTANCE.accountReportWay("service_panic", body, deviceAndApp, "", "none");
                    }
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Answers every call with a null success except for kind 19, which sends no result in this
     * code.
     */
    @Override
    public void handleMethodCall(BridgeCall call, BridgeResult result) {
        switch (kind) {
            case 14:
                result.success(null);
                return;
            case 19:
                break;
            default:
                result.success(null);
                break;
        }
    }

    /**
     * Encodes a call as a JSON object with method and args, in UTF-8; a JSONException becomes an
     * IllegalArgumentException.
     */
    @Override
    public ByteBuffer encodeMethodCall(BridgeCall methodCall) {
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("method", (String) methodCall.target);
            envelope.put("args", NetworkUtils.toJsonValue(methodCall.payload));
            Object normalized = NetworkUtils.toJsonValue(envelope);
            // If normalizing gives a bare string, it is quoted so the output is still valid JSON
            // text rather than raw characters.
            if (normalized instanceof String) {
                String quoted = JSONObject.quote((String) normalized);
                return Utf8Codec.encodeText(quoted);
            }
            String string = normalized.toString();
            return Utf8Codec.encodeText(string);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    /**
     * A success reply is a one-element JSON array holding the normalized value, encoded like a
     * call.
     */
    @Override
    public ByteBuffer encodeSuccessEnvelope(Object obj) {
        JSONArray envelope = new JSONArray().put(NetworkUtils.toJsonValue(obj));
        if (envelope == null) {
            return null;
        }
        Object normalized = NetworkUtils.toJsonValue(envelope);
        if (normalized instanceof String) {
            String quoted = JSONObject.quote((String) normalized);
            return Utf8Codec.encodeText(quoted);
        }
        String string = normalized.toString();
        return Utf8Codec.encodeText(string);
    }

    /**
     * Logs that the profile is compressed, except for kind 27, which logs nothing.
     */
    @Override
    public void reportCompressed() {
        switch (kind) {
            case 27:
                return;
        }
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Maps a profile-installer result code to its name and logs it; kind 27 logs nothing, and
     * unknown codes fall to the default name.
     */
    @Override
    public void reportResult(int resultCode, Object throwable) {
        switch (kind) {
            case 27:
                return;
        }
        String resultName;
        switch (resultCode) {
            case 1:
                resultName = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                resultName = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                resultName = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                resultName = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                resultName = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                resultName = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                resultName = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                resultName = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                resultName = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                resultName = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                resultName = "";
                break;
        }

        // Codes 6, 7 and 8 name failures and are logged as errors with the throwable, which for
        // these codes must be a Throwable or the cast fails; all other codes are logged at debug
        // level.
        if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
            Log.e("ProfileInstaller", resultName, ((Throwable) throwable));
        } else {
            Log.d("ProfileInstaller", resultName);
        }
    }

    /**
     * Decodes a UTF-8 JSON object with a string method and optional args into a BridgeCall; a null
     * buffer, non-object input or non-string method throws IllegalArgumentException.
     */
    @Override
    public BridgeCall decodeMethodCall(ByteBuffer byteBuffer) {
        try {
            Object normalized;
            if (byteBuffer == null) {
                normalized = null;
            } else {
                JSONTokener tokener = new JSONTokener(Utf8Codec.decodeText(byteBuffer));
                normalized = tokener.nextValue();
                // Anything after the first JSON value is rejected, so two values joined together
                // don't decode as a single call.
                if (tokener.more()) {
                    throw new IllegalArgumentException("Invalid JSON");
                }
            }

            if (normalized instanceof JSONObject) {
                JSONObject envelope = (JSONObject) normalized;
                Object methodName = envelope.get("method");
                Object payload = envelope.opt("args");
                // A JSON null for args becomes a Java null, so handlers never see JSONObject.NULL.
                if (payload == JSONObject.NULL) {
                    payload = null;
                }
                if (methodName instanceof String) {
                    return new BridgeCall((String) methodName, payload, 10, false);
                }
            }
            throw new IllegalArgumentException("Invalid method call: " + normalized);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    /**
     * Reads a reply envelope: a one-element array is a success value, and a three-element array
     * whose code is a string and whose message is null or a string throws an EnvelopeException
     * carrying code, message and details.
     */
    @Override
    public Object decodeEnvelope(ByteBuffer byteBuffer) {
        try {
            JSONTokener tokener = new JSONTokener(Utf8Codec.decodeText(byteBuffer));
            Object normalized = tokener.nextValue();
            if (tokener.more()) {
                throw new IllegalArgumentException("Invalid JSON");
            }

            if (normalized instanceof JSONArray) {
                JSONArray envelope = (JSONArray) normalized;
                // For example, [5] returns 5, [null] returns null, and ["E","bad",null] throws
                // EnvelopeException("E","bad",null).
                if (envelope.length() == 1) {
                    Object value = envelope.opt(0);
                    return value == JSONObject.NULL ? null : value;
                } else if (envelope.length() == 3) {
                    Object errorCode = envelope.get(0);
                    Object errorMessage = envelope.opt(1);
                    if (errorMessage == JSONObject.NULL) {
                        errorMessage = null;
                    }
                    Object details = envelope.opt(2);
                    if (details == JSONObject.NULL) {
                        details = null;
                    }

                    if ((errorCode instanceof String) && (errorMessage == null || (errorMessage instanceof String))) {
                        throw new EnvelopeException((String) errorCode, (String) errorMessage, details);
                    }
                }
            }
            // Any other shape, such as a two-element array or an error with a non-string code, is
            // rejected as an invalid envelope.
            throw new IllegalArgumentException("Invalid envelope: " + normalized);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public void discardBuffer(ByteBuffer byteBuffer, MessageReply messageReply) {
        Utf8Codec.decodeText(byteBuffer);
    }

    /**
     * Encodes a four-element array whose first element is the literal error, followed by contents,
     * a JSON null and asset.
     */
    @Override
    public ByteBuffer readAsset(String contents, String asset) {
        JSONArray envelope = new JSONArray().put("error").put(NetworkUtils.toJsonValue(contents)).put(JSONObject.NULL).put(NetworkUtils.toJsonValue(asset));
        if (envelope == null) {
            return null;
        }
        Object normalized = NetworkUtils.toJsonValue(envelope);
        if (normalized instanceof String) {
            String quoted = JSONObject.quote((String) normalized);
            return Utf8Codec.encodeText(quoted);
        }
        String string = normalized.toString();
        return Utf8Codec.encodeText(string);
    }

    /**
     * An error reply is the three-element array [code, message, location], the shape
     * decodeEnvelope accepts as an error.
     */
    @Override
    public ByteBuffer encodeErrorEnvelope(String code, String message, Object location) {
        JSONArray envelope = new JSONArray().put(code).put(NetworkUtils.toJsonValue(message)).put(NetworkUtils.toJsonValue(location));
        if (envelope == null) {
            return null;
        }
        Object normalized = NetworkUtils.toJsonValue(envelope);
        if (normalized instanceof String) {
            String quoted = JSONObject.quote((String) normalized);
            return Utf8Codec.encodeText(quoted);
        }
        String string = normalized.toString();
        return Utf8Codec.encodeText(string);
    }

    /**
     * Wipes the copied key from the clipboard once the deadline in MainActivity.lastPollTime
     * (elapsedRealtime, 0 for none) has passed. Only a clip whose label equals the compared
     * constant is wiped, so other clips are left in place.
     */
    public static final void clearClipboardKey(Context context, boolean fromCallback) {
        ExecutorService remembered = MainActivity.backgroundExecutor;
        long wipeAt = MainActivity.lastPollTime;
        // Before the deadline, or with no deadline set, nothing is read from the clipboard.
        if (wipeAt != 0L && SystemClock.elapsedRealtime() >= wipeAt) {
            ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
            if (clipboard != null) {
                ClipDescription desc = null;
                try {
                    desc = clipboard.getPrimaryClipDescription();
                } catch (Throwable unused) {
                }
                // An unreadable or empty clipboard clears the deadline only when called from the
                // callback; otherwise the deadline stays so that a later call can try again.
                if (desc == null) {
                    if (fromCallback) {
                        MainActivity.lastPollTime = 0L;
                    }
                    return;
                }
                MainActivity.lastPollTime = 0L;
                CharSequence label = desc.getLabel();
                if (SelfUpdateUtils.areEqual(label != null ? label.toString() : null, "")) {
                    try {
                        // clearPrimaryClip exists only from API 28; older versions overwrite the
                        // clip with an empty plain-text clip instead.
                        if (Build.VERSION.SDK_INT >= 28) {
                            clipboard.clearPrimaryClip();
                        } else {
                            clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
                        }
                        Log.i("ZalneRenBridge", "ключ стёрт из буфера обмена");
                    } catch (Throwable th) {
                        Log.w("ZalneRenBridge", "ключ из буфера обмена не стёрт", th);
                    }
                }
            }
        }
    }

    /**
     * True while captureDeadline has any time left, that is, while the app must stay outside the
     * tunnel.
     */
    public static final boolean isCooldownActive() {
        return captureDeadline() > 0L;
    }

    /**
     * Returns how many milliseconds the app must still stay outside the tunnel: the largest of the
     * time left on holdUntil, one hour after a quick installer exit, and three hours after the
     * window opened. It is never negative, because 0 is one of the candidates.
     */
    public static final long captureDeadline() {
        long now = SystemClock.elapsedRealtime();
        long fromQuickExit = lastQuickExitAt != 0L ? lastQuickExitAt + 3_600_000L - now : 0L;
        long opened = openedAt;
        long fromLongOpen = opened != 0L ? opened + 10_800_000L - now : 0L;
        long deadline = holdUntil - now;
        // Example: a window opened 1000 s ago with holdUntil already passed gives 10800 s − 1000 s
        // = 9800 s; with openedAt and lastQuickExitAt both 0 and holdUntil passed, the result is
        // 0.
        long[] candidates = new long[]{fromQuickExit, fromLongOpen, 0L};
        for (int i = 0; i < 3; i++) {
            deadline = Math.max(deadline, candidates[i]);
        }
        return deadline;
    }

    /**
     * Marks an installer window as open: it records the time, forgets an earlier quick exit, keeps
     * the app outside the tunnel for at least ten minutes, and stores a three-field mark through
     * updaterChannel if one is set.
     */
    public static final void onUpdaterOpened() {
        long now = SystemClock.elapsedRealtime();
        openedAt = now;
        lastQuickExitAt = 0L;
        // Math.max keeps a longer hold already in place, so reopening the window never shortens
        // it.
        holdUntil = Math.max(holdUntil, 600_000L + now);
        Log.i("ZalneRenUpdate", "установщик открыт окном — держу приложение мимо тоннеля, пока он открыт");
        MethodChannel slot = updaterChannel;
        if (slot == null) {
            return;
        }
        try {
            // A failure to write the mark is only logged; the in-memory fields above are already
            // set.
            WindowMarkWriter store = (WindowMarkWriter) slot.channel;
            Object owner = ((ValueTask) slot.ownerSupplier).get();
            Object state = ((ValueTask) slot.stateSupplier).get();
            store.write(owner + " " + now + " " + state);
        } catch (Throwable e) {
            Log.w("ZalneRenUpdate", "«установщик открыт» не записан: " + e.getMessage());
        }
    }

    /**
     * Reports a bypass outcome for this network and mode; an empty network or a mode outside
     * PREFERRED_PROTOCOLS sends nothing.
     */
    public static void reportBypassOutcome(String network, String mode) {
        try {
            network.getClass();
            mode.getClass();
            if (network.length() == 0 || !TransportCatalog.PREFERRED_PROTOCOLS.contains(mode)) {
                return;
            }
            JSONObject args = new JSONObject().put("network", network).put("mode", mode).put("", false);
            requestAccount(args, "bypass_outcome");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Sends one account request to the native core and returns the result object of its JSON
     * reply. It returns null when there is no reply, when the reply's success flag is false, or
     * when anything throws, so callers only need a null check.
     */
    public static JSONObject requestAccount(JSONObject args, String method) {
        try {
            ZalneRenNative nativeCore = ZalneRenNative.INSTANCE;
            String jsonArgs = args.toString();
            String responseJson = nativeCore.accountRequest(method, jsonArgs);
            if (responseJson != null) {
                JSONObject envelope = new JSONObject(responseJson);
                // The flag is read with optBoolean and a false default, so a reply without it
                // counts as a failure.
                if (!envelope.optBoolean("", false)) {
                    envelope = null;
                }
                if (envelope != null) {
                    return envelope.optJSONObject("result");
                }
            }
            return null;
        } catch (Throwable t) {
            Log.d("", "ядро не ответило на «" + method + "", t);
            return null;
        }
    }

    /**
     * Returns the stored open token, creating and storing a new one the first time or when the
     * stored value is shorter than 32 characters.
     */
    public static final String getOpenToken(Context context2) {
        context2.getClass();
        synchronized (openTokenLock) {
            SharedPreferences prefs = context2.getSharedPreferences("zalneren_update_guard", Context.MODE_PRIVATE);
            String saved = prefs.getString("open_token", null);
            // A stored value that is too short is treated as missing and replaced below.
            if (saved != null && saved.length() < 32) {
                saved = null;
            }
            if (saved != null) {
                return saved;
            }
            byte[] raw = new byte[24];
            new SecureRandom().nextBytes(raw);
            String token = CollectionUtils.joinToString(raw, "", new ByteFormatter(17));
            // commit writes synchronously, so the token is on disk before the lock is released and
            // returned.
            prefs.edit().putString("open_token", token).commit();
            return token;
        }
    }

    /**
     * Reads the system property debug.zalneren.vkdead through reflection on
     * android.os.SystemProperties; only a value that is 1 after trimming gives true, and any
     * reflection failure gives false.
     */
    public static boolean isVkDeadForced() {
        try {
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class)
                    .invoke(null, "debug.zalneren.vkdead", "");
            value.getClass();
            return SelfUpdateUtils.areEqual(StringUtils.trim((String) value).toString(), "1");
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Closes the resource if it is non-null and ignores any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Collects the distinct directory names matched by the pattern in every APK path; a file that
     * can't be opened is skipped.
     */
    public static String[] listNativeAbis(Context context2, String entryName) {
        char sep = File.separatorChar;
        Pattern pattern = Pattern.compile("lib" + sep + "" + sep + "]*)" + sep + entryName);
        // A HashSet removes duplicates, so a directory found in both the base APK and a split is
        // listed once.
        HashSet found = new HashSet();
        for (String apkPath : getApkPaths(context2)) {
            ZipFile zipFile;
            try {
                zipFile = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
            } catch (IOException e) {
                continue;
            }
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                Matcher m = pattern.matcher(entries.nextElement().getName());
                if (m.matches()) {
                    found.add(m.group(1));
                }
            }
            closeQuietly(zipFile);
        }
        return (String[]) found.toArray(new String[found.size()]);
    }

    /**
     * Returns the base APK path first, followed by any split APK paths, so the base APK is always
     * searched first.
     */
    public static String[] getApkPaths(Context context2) {
        ApplicationInfo appInfo = context2.getApplicationInfo();
        String[] splitSourceDirs = appInfo.splitSourceDirs;
        if (splitSourceDirs != null && splitSourceDirs.length != 0) {
            String[] paths = new String[splitSourceDirs.length + 1];
            paths[0] = appInfo.sourceDir;
            System.arraycopy(splitSourceDirs, 0, paths, 1, splitSourceDirs.length);
            return paths;
        }
        return new String[]{appInfo.sourceDir};
    }

    /**
     * Looks for lib/<arch>/<libname> in each APK, trying the architectures in the given order. It
     * returns a BridgeCall holding the open ZipFile and its entry for the first match, or null if
     * none is found.
     */
    public static BridgeCall findNativeLib(Context ctx, String[] supportedArchs, String libname, LookupLogger diagnostic) {
        String[] apkPaths = getApkPaths(ctx);
        int count = apkPaths.length;

        for (int index = 0; index < count; index++) {
            String apkPath = apkPaths[index];
            ZipFile zipFile = null;

            // Opening the APK may fail transiently, so it is retried a few times
            for (int attempt = 0; attempt < 5; attempt++) {
                try {
                    zipFile = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
                } catch (IOException e) {
                    continue;
                }
                break;
            }

            if (zipFile != null) {
                for (int round = 0; round < 5; round++) {
                    for (String arch : supportedArchs) {
                        char separator = File.separatorChar;
                        String entryPath = "lib" + separator + arch + separator + libname;
                        diagnostic.logLookup("Looking for %s in APK %s...", new Object[]{entryPath, apkPath});
                        ZipEntry entry = zipFile.getEntry(entryPath);
                        // On a match the ZipFile stays open inside the returned BridgeCall, so the
                        // caller owns it and must close it.
                        if (entry != null) {
                            BridgeCall found = new BridgeCall(0, false);
                            found.target = zipFile;
                            found.payload = entry;
                            return found;
                        }
                    }
                }
                // When nothing is found in this APK, its file is closed before the next APK is
                // tried.
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }

    /**
     * Shows, at most once, a notification that the system stopped the VPN, which opens this app's
     * details settings. Nothing is shown unless TunnelHelper.isWanted is true.
     */
    public static void showKillAdvice(Context context2, SharedPreferences prefs2) {
        if (!prefs2.getBoolean("kill_advice_shown", false)) {
            if (TunnelHelper.isWanted(context2)) {
                UpdateNotifier notifier = UpdateNotifier.INSTANCE;
                UpdateNotifier.createChannels(context2);
                // The shown flag is saved only after the notification was really posted, so with
                // notifications disabled or a failed post, the advice is tried again on a later
                // run.
                if (!UpdateNotifier.notificationsEnabled(context2)
                        || !UpdateNotifier.showNotification(notifier, context2, "zalneren_protection", 7316,
                        "Телефон выключал VPN", "", null, "killed-advice",
                        android.R.drawable.stat_sys_warning, false,
                        new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.parse("package:" + context2.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        false, 1024)) {
                    return;
                }

                prefs2.edit().putBoolean("kill_advice_shown", true).apply();
                Log.i("ZalneRen", "процесс убили при поднятом тоннеле — совет человеку показан (один раз)");
            }
        }
    }

    /**
     * Returns the cached probe answer for this client if it is still fresh, otherwise null: true
     * stays valid for six hours and false for 30 minutes. For example, false saved 40 minutes ago
     * gives null.
     */
    public static final Boolean getCachedBypass(long now, String client) {
        ObjectPair hit = (ObjectPair) RoomBoostController.probeCache.get(client);
        if (hit != null) {
            long savedAt = ((Number) hit.first).longValue();
            Boolean cached = (Boolean) hit.second;
            boolean reachable = cached;
            long age = now - savedAt;
            // A positive answer stays valid longer than a negative one
            if (reachable ? age < 21600000L : age < 1800000L) {
                return cached;
            }
        }
        return null;
    }

    /**
     * Ends an installer window opened by onUpdaterOpened and clears the stored mark. A close
     * within two seconds is treated as a quick exit and keeps the app outside the tunnel;
     * otherwise the hold ends two minutes later.
     */
    public static final void onUpdaterFinished(String who2) {
        long start = openedAt;
        if (start == 0L) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        openedAt = 0L;
        try {
            MethodChannel holder1 = updaterChannel;
            if (holder1 != null) {
                ((WindowMarkWriter) holder1.channel).write(null);
            }
        } catch (Throwable th) {
        }
        long ran = now - start;
        // For a quick exit, lastQuickExitAt makes captureDeadline hold for one hour, and holdUntil
        // is kept at least ten minutes ahead.
        if (ran < 2000L) {
            lastQuickExitAt = now;
            holdUntil = Math.max(holdUntil, now + 600_000L);
            Log.w("ZalneRenUpdate", "установщик ответил через " + ran + "" + who2 + ") — не верю, держу по часам");
            return;
        }
        lastQuickExitAt = 0L;
        // A normal close sets holdUntil outright, which can shorten a longer hold; for example,
        // closing after 45 s leaves captureDeadline at two minutes.
        holdUntil = now + 120000L;
        Log.i("ZalneRenUpdate", "установщик закрыт через " + ran / 1000L + "" + who2 + ") — держу ещё 2 мин и отпускаю");
    }

    /**
     * Describes the current networks in a NetworkSnapshot of the primary network's handle, a
     * network key and its validated state. Any failure returns a snapshot with handle 0, an empty
     * key and false.
     */
    public static NetworkSnapshot readNetworkSnapshot(Context context) {
        context.getClass();
        try {
            ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            Network activeNetwork;
            if (connectivity != null) {
                try {
                    activeNetwork = connectivity.getActiveNetwork();
                } catch (Throwable e) {
                    activeNetwork = null;
                }
            } else {
                activeNetwork = null;
            }
            // With no ConnectivityManager or no networks, the candidate list stays empty, and
            // pickPrimary gets an empty list.
            Network[] allNetworks = connectivity != null ? connectivity.getAllNetworks() : null;
            if (allNetworks == null) {
                allNetworks = new Network[0];
            }
            ArrayList candidates = new ArrayList();
            for (Network network : allNetworks) {
                NetworkCapabilities caps;
                NetworkCandidate candidate;
                // Only networks that have internet and are not a VPN count, so the app's own
                // tunnel is left out.
                if (connectivity != null
                        && (caps = connectivity.getNetworkCapabilities(network)) != null
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    // The type tests run in order: Wi-Fi wins over cellular, cellular stays
                    // mobile, and everything else is ethernet or other.
                    String type = "mobile";
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        type = "wifi";
                    } else if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        type = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
                    }
                    candidate = new NetworkCandidate(type, caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                            SelfUpdateUtils.areEqual(network, activeNetwork), network.getNetworkHandle());
                } else {
                    candidate = null;
                }
                if (candidate != null) {
                    candidates.add(candidate);
                }
            }
            boolean hasMobile = false;
            for (Object item : candidates) {
                if (((NetworkCandidate) item).type.equals("mobile")) {
                    hasMobile = true;
                    break;
                }
            }
            // The carrier name goes into the key only when a mobile network exists, so a
            // Wi-Fi-only network's key doesn't depend on the SIM.
            String key = TransportSelector.networkKey(candidates, hasMobile ? NetworkUtils.carrierName(context) : "");
            NetworkCandidate primary = TransportSelector.pickPrimary(candidates);
            long handle = primary != null ? primary.handle : 0L;
            boolean validated = primary != null ? primary.validated : false;
            return new NetworkSnapshot(handle, key, validated);
        } catch (Throwable e) {
            Log.d("", "ключ сети не узнали", e);
            return new NetworkSnapshot(0L, "", false);
        }
    }
}
