/*
 * Static helpers shared by the VPN service and its callers: they read the live service through the
 * Reference in ZalneRenVpnService.live, the static connection state and the "zalneren-tunnel"
 * preferences to answer whether the tunnel is up, wanted, held or in lockdown. The leak-guard
 * decision chains four checks: a remembered operator mark younger than a day, a set of internet
 * networks that is cellular only, no network picked among them, and membership in the unvalidated
 * operator set. prepareAccount passes that decision to the native core as a hint, then calls
 * accountPrepare. It records timing, refusal, paid-until and lapse details into static fields of
 * the service, and may rewrite the result's app lists through RouteResolver, storing the core list
 * for loadSplitSettings. Other helpers build the tunnel config string, shorten long lists, guard
 * the updater window across processes and post tasks to the service's main looper.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.lang.ref.Reference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalneren.vpn.ZalneRenNative;
import org.zalneren.vpn.ZalneRenVpnService;

/**
 * Общие проверки и настройки туннеля: состояние VPN-сервиса, сеть оператора,
 * подготовка аккаунта в ядре.
 */
public final class TunnelHelper {
    /** Прочитать плоское строковое поле из JSON полезной нагрузки. Пустая строка,
     * если поле отсутствует или JSON невалиден. */
    public static String optJsonString(TunnelHelper th, String payloadJson, String key) {
        // Dereferences th so a null instance fails with NullPointerException before any parsing;
        // the result is discarded.
        th.getClass();
        try {
            // optString gives an empty string for a missing key; a parse failure throws inside the
            // try and also yields an empty string.
            return new JSONObject(payloadJson).optString(key);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** VPN-сервис держит туннель «изнутри», закрывает его или закрыл меньше 3 секунд назад? */
    public static boolean isInsideTunnelActive() {
        ZalneRenVpnService svc;
        // The static reference is read once into a local so the get() and all later checks refer
        // to the same service object.
        Reference liveRef = ZalneRenVpnService.live;
        if (liveRef != null) {
            svc = (ZalneRenVpnService) liveRef.get();
        } else {
            svc = null;
        }
        // Any one of three conditions counts: an open descriptor marked inside, a close in
        // progress (counter above zero), or a close less than 3000 ms ago by elapsedRealtime,
        // which keeps counting through deep sleep. Example: closed at 10 000 ms, now 12 500 ms,
        // difference 2500 < 3000, so true.
        if (svc != null && ((svc.descriptor != null && svc.descriptorInside)
                || svc.insideClosing.get() > 0
                || SystemClock.elapsedRealtime() - svc.insideClosedAt < 3000L)) {
            return true;
        }
        return false;
    }

    /** Страж обновления: ставится один раз за процесс. Если установщик был открыт ещё в прошлом
     * процессе, запоминает это и держит приложение мимо туннеля. */
    public static void startUpdateGuard(Context ctx) {
        // Null check on ctx before anything else.
        ctx.getClass();
        // The application context is preferred so the suppliers below keep no shorter-lived
        // context; if it is null the given context is used.
        Context app = ctx.getApplicationContext();
        if (app != null) {
            ctx = app;
        }
        SharedPreferences p = ctx.getSharedPreferences("zalneren_update_guard", Context.MODE_PRIVATE);
        // The supplier, writer and both lazy suppliers share these preferences and context; below,
        // bootCount is read as a Number boot count and updateTime as a Number time.
        PrefsStringSupplier getCur = new PrefsStringSupplier(p, 1);
        WindowMarkWriter putCur = new WindowMarkWriter(p, 1);
        LazySupplier bootCount = new LazySupplier(ctx, 0);
        LazySupplier updateTime = new LazySupplier(ctx, 1);
        MethodChannel binding = new MethodChannel(getCur, putCur, bootCount, updateTime);
        long openedAt;
        // Check and publish happen under one monitor, so the guard installs once per process: a
        // later caller sees a non-null channel and returns without reading anything.
        synchronized (VpnSessionGuard.monitorLock) {
            if (VpnSessionGuard.updaterChannel != null) {
                return;
            }
            VpnSessionGuard.updaterChannel = binding;
            openedAt = 0L;
        }
        try {
            // parseWindowStamp gets the stored string, boot count, update time and current
            // elapsedRealtime; a result of 0 means no open window, and any exception also leaves
            // openedAt at 0.
            String raw = (String) getCur.get();
            int boots = ((Number) bootCount.get()).intValue();
            long updatedAt = ((Number) updateTime.get()).longValue();
            long now = SystemClock.elapsedRealtime();
            openedAt = VpnSessionGuard.parseWindowStamp(raw, boots, updatedAt, now);
        } catch (Throwable ignored) {
        }
        // A recovered stamp is adopted only if no other code has already set
        // VpnSessionGuard.openedAt. Minutes use integer division: a difference of 150 000 ms logs
        // 2.
        if (openedAt != 0L && VpnSessionGuard.openedAt == 0L) {
            VpnSessionGuard.openedAt = openedAt;
            Log.i("ZalneRenUpdate", "установщик открыт с прошлого процесса ("
                    + (SystemClock.elapsedRealtime() - openedAt) / 60000L
                    + " мин) — держу приложение мимо туннеля");
        } else if (openedAt == 0L) {
            // With nothing recovered, the stored mark is cleared by writing null through the
            // published channel's writer; a failure here is ignored.
            try {
                MethodChannel b = VpnSessionGuard.updaterChannel;
                if (b != null) {
                    ((WindowMarkWriter) b.channel).write(null);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /** Сколько раз устройство загружалось. {@code -1}, если не узнать. */
    public static int getBootCount(Context ctx) {
        try {
            // BOOT_COUNT comes from Settings.Global with -1 when absent; any exception also gives
            // -1.
            return Settings.Global.getInt(ctx.getContentResolver(),
                    Settings.Global.BOOT_COUNT, -1);
        } catch (Throwable t) {
            return -1;
        }
    }

    /** {@code true}, если текущий оператор есть в {@code direct_dies_operators} (записи
     * «оператор:время») с отметкой моложе суток. */
    public static boolean isDirectDiesOperator(Context ctx) {
        try {
            // Entries have the form "operator:millis"; a null set is replaced by an empty one.
            Set<String> ops = ctx.getSharedPreferences("zalneren-tunnel",
                    Context.MODE_PRIVATE).getStringSet("direct_dies_operators", SetsKt.emptySet());
            if (ops == null) {
                ops = SetsKt.emptySet();
            }
            // An empty set returns before the operator key is queried.
            if (ops.isEmpty()) {
                return false;
            }
            String op = NetworkUtils.operatorKey(ctx);
            // An empty operator key never matches any entry.
            if (op.length() > 0 && !ops.isEmpty()) {
                for (String it : ops) {
                    // Only the text before the first colon is compared with the operator key;
                    // non-matching entries are skipped.
                    if (!StringUtils.substringBefore(it, ':').equals(op)) {
                        continue;
                    }
                    long now = System.currentTimeMillis();
                    String afterColon = it;
                    // The stamp is the text after the first colon; without a colon the whole entry
                    // is parsed.
                    int colon = it.indexOf(':', 0);
                    if (colon != -1) {
                        afterColon = it.substring(colon + 1, it.length());
                    }
                    // An unparsable stamp becomes 0, so now minus stamp is huge and the entry
                    // counts as stale.
                    Long at = StringUtils.toLongOrNull(afterColon);
                    long stamp;
                    if (at != null) {
                        stamp = at;
                    } else {
                        stamp = 0L;
                    }
                    // 24 × 3 600 000 = 86 400 000 ms. Example: a stamp one hour old gives 3 600
                    // 000 < 86 400 000, so true; a stale entry lets the loop try further entries
                    // for the same operator.
                    if (now - stamp < 24 * 3600000L) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /** Строка конфигурации туннеля из полезной нагрузки ядра. Структура:
     * "ipv4_prefix|ipv6|ipv6_prefix|dns|direct_apps[JSON]|call_tunnel_apps[JSON]|fresh_apps[JSON]|blocking". */
    public static String buildTunnelConfig(JSONObject payload) {
        String prefix = String.valueOf(payload.optInt("tunnel_ipv4_prefix", 32));
        String ipv6 = payload.optString("tunnel_ipv6", "");
        String pfx6 = String.valueOf(payload.optInt("tunnel_ipv6_prefix", 128));
        String dns = payload.optString("dns", "10.64.0.1");
        JSONArray direct = payload.optJSONArray("direct_apps");
        String directJson;
        if (direct != null) {
            directJson = direct.toString();
        } else {
            directJson = null;
        }
        if (directJson == null) {
            directJson = "";
        }
        JSONArray call = payload.optJSONArray("call_tunnel_apps");
        String callJson;
        if (call != null) {
            callJson = call.toString();
        } else {
            callJson = null;
        }
        if (callJson == null) {
            callJson = "";
        }
        JSONArray fresh = payload.optJSONArray("fresh_apps");
        String freshJson;
        if (fresh != null) {
            freshJson = fresh.toString();
        } else {
            freshJson = null;
        }
        if (freshJson == null) {
            freshJson = "";
        }
        // The flag is written as "true" or "false".
        String blocking = String.valueOf(payload.optBoolean("blocking", true));
        return CollectionUtils.joinToString(
                CollectionUtils.listOf(new String[]{prefix, ipv6, pfx6, dns, directJson, callJson, freshJson, blocking}),
                "|", null, null, null, 62);
    }

    /** Свести список в строку не длиннее {@code max} символов: первые и последние элементы
     * остаются, пропуск в середине помечается числом пропущенных. */
    public static String summarizeList(List<String> items, int max) {
        String only;
        // A non-positive limit or an empty list gives an empty string.
        if (max <= 0 || items.isEmpty()) {
            return "";
        }
        // The full "; "-joined list is returned untouched when it fits.
        String all = CollectionUtils.joinToString(items, "; ", null, null, null, 62);
        if (all.length() <= max) {
            return all;
        }
        // Head sizes 2, 1 and 0 are tried in that order; the first size that yields any fitting
        // text wins. Each is capped at size minus one so at least one item is left for the tail.
        int[] heads = {2, 1, 0};
        for (int k = 0; k < heads.length; k++) {
            int cap = Math.min(heads[k], items.size() - 1);
            List<String> keep = CollectionUtils.take(items, cap);
            String best = null;
            int outsideTail = 1;
            // The tail grows from one while at least one item stays skipped, and the last body
            // that fit is kept; the loop stops at the first body longer than max. Example:
            // a,b,c,d,e with head [a,b] tries "a; b; … 2 …; e", then "a; b; … 1 …; d; e", then
            // stops since 2+3 is not below 5.
            while (keep.size() + outsideTail < items.size()) {
                String body = CollectionUtils.joinToString(
                        CollectionUtils.plus(
                                CollectionUtils.plus(keep,
                                        "… пропущено ступеней: " + (items.size() - keep.size() - outsideTail) + " …"),
                                CollectionUtils.takeLast(items, outsideTail)),
                        "; ", null, null, null, 62);
                if (body.length() > max) {
                    break;
                }
                best = body;
                outsideTail++;
            }
            if (best != null) {
                return best;
            }
        }
        // Fallback when even the marker plus one tail item is too long: the marker and the last
        // item, or the lone item, passed with max to StringUtils.truncate.
        int dropped = items.size() - 1;
        if (items.size() > 1) {
            only = "… пропущено ступеней: " + dropped + " …; " + CollectionUtils.last(items);
        } else {
            only = (String) CollectionUtils.last(items);
        }
        return StringUtils.truncate(max, only);
    }

    /** Раздельная маршрутизация из настроек ядра: выключена — пустые списки; список задан —
     * берём его, отбросив невалидные имена пакетов; список {@code null} — собираем из
     * {@code coreDirect}. */
    public static SplitConfig loadSplitSettings(Context ctx) throws JSONException {
        // The native core is asked for settings with an empty JSON object; a null reply ends in
        // the final null return.
        String json = ZalneRenNative.INSTANCE.accountRequest("get_settings", "{}");
        if (json != null) {
            // A malformed reply throws JSONException, which this method declares.
            JSONObject obj = new JSONObject(json).optJSONObject("settings");
            if (obj != null) {
                JSONObject split = obj.optJSONObject("split");
                if (split != null) {
                    // direct_apps_on defaults to true; when off, both lists come back empty.
                    boolean replaceOn = split.optBoolean("direct_apps_on", true);
                    List empty = CollectionsKt.emptyList();
                    if (!replaceOn) {
                        return new SplitConfig(empty, empty);
                    }
                    // isNull is true both for a missing key and for an explicit JSON null; in that
                    // case the list comes from coreDirect.
                    if (!split.isNull("direct_apps")) {
                        JSONArray list = split.optJSONArray("direct_apps");
                        // A direct_apps value that is present but not an array falls through to
                        // the final null.
                        if (list != null) {
                            IntRange range = MathUtils.range(0, list.length());
                            ArrayList<String> raw = new ArrayList<>(IterableUtils.sizeOrDefault(range));
                            Iterator it = range.iterator();
                            while (((IntProgressionIterator) it).hasNext) {
                                // Each entry is read with optString and trimmed before filtering.
                                String item = list.optString(((IntProgressionIterator) it).nextInt());
                                raw.add(StringUtils.trim(item).toString());
                            }
                            List validated = new ArrayList();
                            for (Object item : raw) {
                                String pkg = (String) item;
                                // Kept names contain a dot, neither start nor end with one, have
                                // no "..", and use only letters, digits, dots and underscores.
                                // Example: "com.example" is kept; "app", ".com", "com.", "a..b"
                                // and "my-app.x" are dropped. Character.isLetterOrDigit also
                                // accepts non-Latin letters.
                                if (pkg.indexOf('.') < 0) {
                                    continue;
                                }
                                if (pkg.length() <= 0 || !SelfUpdateUtils.charEquals(pkg.charAt(0), '.', false)) {
                                    if (pkg.length() <= 0 || !SelfUpdateUtils.charEquals(pkg.charAt(pkg.length() - 1), '.', false)) {
                                        if (!StringUtils.contains(pkg, "..", false)) {
                                            boolean safe = true;
                                            for (int i = 0; i < pkg.length(); i++) {
                                                char ch = pkg.charAt(i);
                                                if (Character.isLetterOrDigit(ch) || ch == '.' || ch == '_') {
                                                    continue;
                                                }
                                                safe = false;
                                                break;
                                            }
                                            if (safe) {
                                                validated.add(item);
                                            }
                                        }
                                    }
                                }
                            }
                            // Filtered list first, empty list second.
                            return new SplitConfig(validated, empty);
                        }
                    } else {
                        // An empty core list is treated like none and ends in the final null;
                        // prepareAccount stores this list when it builds the automatic list.
                        List<String> fromCore = ZalneRenVpnService.coreDirect;
                        if (fromCore.isEmpty()) {
                            fromCore = null;
                        }
                        if (fromCore != null) {
                            return RouteResolver.resolveRoutes(ctx, fromCore);
                        }
                    }
                }
            }
        }
        // Null for every unmatched case: no reply, no settings or split object, a non-array list,
        // or no core list.
        return null;
    }

    /** VPN-сервис держит туннель: ждёт сети ({@code holding}) или с дескриптором при
     * включённой системной блокировке без VPN. */
    public static boolean isServiceHolding() {
        ZalneRenVpnService svc;
        Reference liveRef = ZalneRenVpnService.live;
        if (liveRef != null) {
            svc = (ZalneRenVpnService) liveRef.get();
        } else {
            svc = null;
        }
        // True while the service waits for a network, or when it has a descriptor and reports
        // lockdown.
        if (svc != null && (svc.holding || (svc.descriptor != null && svc.lockdownNow()))) {
            return true;
        }
        return false;
    }

    /** Передать действие живому VPN-сервису через обработчик главного потока.
     * Возвращает {@code true}, если сервис был жив. */
    public static boolean postToService() {
        ZalneRenVpnService svc;
        Reference liveRef = ZalneRenVpnService.live;
        if (liveRef != null) {
            svc = (ZalneRenVpnService) liveRef.get();
        } else {
            svc = null;
        }
        if (svc == null) {
            return false;
        }
        // The task runs later on the main looper; true only means a service object was reachable
        // when it was posted.
        new Handler(svc.getMainLooper()).post(new ServiceCallTask(svc, 3));
        return true;
    }

    /** Туннель не поднят: состояние {@code disconnected} или {@code error}. */
    public static boolean isDisconnected() {
        // Only these two state strings count; any other value gives false.
        return SelfUpdateUtils.areEqual(ZalneRenVpnService.state, "disconnected")
                || SelfUpdateUtils.areEqual(ZalneRenVpnService.state, "error");
    }

    /** Туннель поднят или поднимается. */
    public static boolean isConnectingOrConnected() {
        // States outside these two and the two above make both this and isDisconnected false, so
        // neither is the negation of the other.
        return SelfUpdateUtils.areEqual(ZalneRenVpnService.state, "connected")
                || SelfUpdateUtils.areEqual(ZalneRenVpnService.state, "connecting");
    }

    /**
     * Сеть — известный белый список: оператор помечен как рубящий прямое, сеть только сотовая,
     * проверенной сети не нашлось, и оператор числится среди непроверенных.
     */
    public static boolean isLeakGuardNeeded(Context ctx) {
        ctx.getClass();
        try {
            // Short-circuit order puts the preferences check first, before the network queries;
            // all four must hold, and any exception gives false.
            if (isDirectDiesOperator(ctx) && isCellularOnly(ctx) && findValidatedCellNetwork(ctx) == null
                    && isUnvalidatedMobileOperator(ctx)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /** Защита от утечки включена? По умолчанию — да. */
    public static boolean isLeakGuardEnabled(Context ctx) {
        ctx.getClass();
        // Default true when the key was never written.
        return ctx.getSharedPreferences("zalneren-tunnel", Context.MODE_PRIVATE).getBoolean("leak_guard", true);
    }

    /** «Блокировать все приложения без VPN» — включено? Живой сервис знает точно; иначе
     * системная настройка, иначе запомненное значение. */
    public static boolean isLockdownEnabled(Context ctx) {
        ZalneRenVpnService svc;
        Boolean fromSystem;
        ctx.getClass();
        SharedPreferences p = ctx.getSharedPreferences("zalneren-tunnel", Context.MODE_PRIVATE);
        Reference liveRef = ZalneRenVpnService.live;
        if (liveRef != null) {
            svc = (ZalneRenVpnService) liveRef.get();
        } else {
            svc = null;
        }
        // lockdownNow() is read only from a live service; without one, fromSystem stays null.
        if (svc != null) {
            fromSystem = svc.lockdownNow();
        } else {
            fromSystem = null;
        }
        // The service's answer is used only when it says true or already holds a descriptor; a
        // false from a service without a descriptor falls through to the system setting.
        if (svc != null && fromSystem != null && (fromSystem || svc.descriptor != null)) {
            // The remembered value is written only when it differs, sparing a preferences write on
            // each call.
            if (!Boolean.valueOf(p.getBoolean("locked_down", false)).equals(fromSystem)) {
                p.edit().putBoolean("locked_down", fromSystem).apply();
                return fromSystem;
            }
            return fromSystem;
        }
        try {
            Boolean bool;
            ContentResolver resolver = ctx.getContentResolver();
            // -1 marks an absent setting and becomes null (unknown); any non-zero value is true.
            int lockValue = Settings.Secure.getInt(resolver, "always_on_vpn_lockdown", -1);
            if (lockValue == -1) {
                bool = null;
            } else if (lockValue != 0) {
                bool = Boolean.TRUE;
            } else {
                bool = Boolean.FALSE;
            }
            fromSystem = bool;
        } catch (Throwable t) {
            // The static flag limits the warning to once per process.
            if (!ZalneRenVpnService.lockdownUnreadableTold) {
                ZalneRenVpnService.lockdownUnreadableTold = true;
                Log.w("ZalneRenVpn", "«Блокировать без VPN» из настроек системы не прочитать — верю запомненному", t);
            }
            fromSystem = null;
        }
        // Only an explicit false from the system changes anything: it clears a remembered true and
        // returns false. For true or unknown, the remembered value is returned as is.
        if (SelfUpdateUtils.areEqual(fromSystem, Boolean.FALSE)) {
            if (p.getBoolean("locked_down", false)) {
                Log.i("ZalneRenVpn", "«Блокировать без VPN» в системе выключено — запомненное «да» забыто");
                p.edit().putBoolean("locked_down", false).apply();
            }
        } else {
            return p.getBoolean("locked_down", false);
        }
        return false;
    }

    /**
     * Среди проверенных сетей с интернетом есть сотовая и нет ни Wi-Fi, ни Ethernet.
     */
    public static boolean isCellularOnly(Context ctx) {
        Network[] all2;
        try {
            // A null manager gives an empty network list and so false.
            ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
            if (cm != null) {
                all2 = cm.getAllNetworks();
            } else {
                all2 = null;
            }
            if (all2 == null) {
                all2 = new Network[0];
            }
            List<NetworkCapabilities> caps = new ArrayList<>();
            for (Network n : all2) {
                NetworkCapabilities c;
                if (cm != null) {
                    c = cm.getNetworkCapabilities(n);
                } else {
                    c = null;
                }
                if (c != null) {
                    caps.add(c);
                }
            }
            // Keeps networks with internet capability that are not VPNs, which leaves out the
            // tunnel itself.
            List validated = new ArrayList();
            for (Object obj : caps) {
                NetworkCapabilities nc = (NetworkCapabilities) obj;
                if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    validated.add(obj);
                }
            }
            // No cellular network in the kept set gives false; with one, any Wi-Fi or Ethernet
            // network also gives false. Example: cellular plus Wi-Fi is false, cellular alone is
            // true.
            if (!validated.isEmpty()) {
                Iterator it = validated.iterator();
                while (true) {
                    if (it.hasNext()) {
                        if (((NetworkCapabilities) it.next()).hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            if (!validated.isEmpty()) {
                                Iterator it2 = validated.iterator();
                                while (it2.hasNext()) {
                                    NetworkCapabilities nc2 = (NetworkCapabilities) it2.next();
                                    if (nc2.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc2.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                        return false;
                                    }
                                }
                            }
                            return true;
                        }
                    } else {
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Подготовить аккаунт в ядре перед подключением. {@code user} — подключение запросил сам
     * человек: истёкшая по прошлому ответу подписка тогда не мешает попробовать. Если ядро
     * оставило выбор списка «мимо туннеля» приложению, список собирается здесь.
     */
    public static String prepareAccount(Context ctx, String uuid, boolean user) {
        try {
            // Null checks on both arguments; a NullPointerException here reaches the outer catch
            // and is rethrown.
            ctx.getClass();
            uuid.getClass();

            // Computed before preparation. Per the log text, a true hint means the core does not
            // wait for a subscription answer; failing to pass the hint is only logged.
            boolean need = isLeakGuardNeeded(ctx);
            try {
                ZalneRenNative.INSTANCE.accountHintWhitelist(need);
                if (need) {
                    Log.i("ZalneRenVpn", "сеть — известный белый список (память оператора): ответа о подписке ядро не ждёт");
                }
            } catch (Throwable hintErr) {
                Log.w("ZalneRenVpn", "подсказку «известный белый список» ядру не передали", hintErr);
            }
            // The current network snapshot is reported before preparing.
            VpnSessionGuard.reportNetwork(VpnSessionGuard.readNetworkSnapshot(ctx));

            // Cleared first, so lastRefusal stays null unless this attempt sets it.
            ZalneRenVpnService.lastRefusal = null;
            long t0 = SystemClock.elapsedRealtime();
            // Timing uses elapsedRealtime; prepareDoneAt and prepareTookMs are set even when the
            // core returns null.
            String prep = ZalneRenNative.INSTANCE.accountPrepare(uuid);
            ZalneRenVpnService.prepareDoneAt = SystemClock.elapsedRealtime();
            ZalneRenVpnService.prepareTookMs = ZalneRenVpnService.prepareDoneAt - t0;

            ObjectPair refusal = null;
            try {
                JSONObject r;
                JSONObject o = null;
                if (prep != null) {
                    r = new JSONObject(prep);
                } else {
                    r = null;
                }
                // A refusal is built only when ok is false and the code has an entry in REFUSALS;
                // the pair holds that mapped value and the error text.
                if (r != null && !r.optBoolean("ok", false)) {
                    o = r;
                }
                if (o != null) {
                    String code = o.optString("code");
                    String typed = (String) ZalneRenVpnService.REFUSALS.get(code);
                    if (typed != null) {
                        refusal = new ObjectPair(typed, o.optString("error"));
                    }
                }
            } catch (Throwable ignored) {
                refusal = null;
            }
            ZalneRenVpnService.lastRefusal = refusal;

            Long until = null;
            try {
                JSONObject r2;
                if (prep != null) {
                    r2 = new JSONObject(prep);
                } else {
                    r2 = null;
                }
                JSONObject o2 = null;
                // On success, paid_until defaults to 0 via optLong, so a result without it stores
                // 0; failure or a missing result keeps the previous paidUntilSec.
                if (r2 != null && r2.optBoolean("ok", false)) {
                    o2 = r2;
                }
                if (o2 != null) {
                    JSONObject res = o2.optJSONObject("result");
                    if (res != null) {
                        until = res.optLong("paid_until", 0);
                    }
                }
            } catch (Throwable ignored) {
                until = null;
            }
            if (until != null) {
                ZalneRenVpnService.paidUntilSec = until;
            }

            String hedged = null;
            try {
                JSONObject res2;
                if (prep != null) {
                    res2 = new JSONObject(prep).optJSONObject("result");
                } else {
                    res2 = null;
                }
                // Read from result whether or not ok is true. lapsed_until is in seconds,
                // multiplied by 1000 for Date and printed as dd.MM.yyyy in the Russian locale.
                if (res2 != null && res2.has("lapsed_until")) {
                    long lu = res2.optLong("lapsed_until", 0);
                    if (lu > 0) {
                        String fmt = new SimpleDateFormat("dd.MM.yyyy", new Locale("ru")).format(new Date(lu * 1000));
                        hedged = "Срок подписки истёк " + fmt +
                                " — продлите, и VPN заработает. Если уже продлили, нажмите «Подключить»";
                    } else {
                        // A non-positive time uses the core's lapsed_said text, or a fixed phrase
                        // when that is empty.
                        String said = res2.optString("lapsed_said");
                        hedged = said.length() != 0 ? said : "Подписка не действует";
                    }
                }
            } catch (Throwable ignored) {
                hedged = null;
            }

            if (hedged != null) {
                // A user-initiated connect only logs and goes on. Otherwise a refusal is stored
                // and a synthetic failure with code "subscription_required" is returned, although
                // the native prepare has already run.
                if (user) {
                    Log.w("ZalneRenVpn", "срок подписки истёк по прошлому ответу — человек нажал сам, пробую: вдруг продлили");
                } else {
                    Log.w("ZalneRenVpn", "срок подписки истёк по прошлому ответу, сайт не подтвердил продления — не поднимаюсь");
                    ZalneRenVpnService.lastRefusal = new ObjectPair("subscription_inactive", hedged);
                    return new JSONObject()
                            .put("ok", false)
                            .put("code", "subscription_required")
                            .put("error", hedged)
                            .toString();
                }
            }

            if (prep != null) {
                try {
                    JSONObject obj4 = new JSONObject(prep);
                    JSONObject r5 = obj4.optJSONObject("result");
                    // The automatic list is built only for a successful result when split is on
                    // (default true) and direct_apps is null or absent, the same case in which
                    // loadSplitSettings reads coreDirect.
                    if (obj4.optBoolean("ok", false) && r5 != null) {
                        String sj2 = ZalneRenNative.INSTANCE.accountRequest("get_settings", "{}");
                        if (sj2 != null) {
                            JSONObject s2 = new JSONObject(sj2).optJSONObject("settings");
                            JSONObject split;
                            if (s2 != null) {
                                split = s2.optJSONObject("split");
                            } else {
                                split = null;
                            }
                            if (split != null && split.optBoolean("direct_apps_on", true) && split.isNull("direct_apps")) {
                                JSONArray arr = r5.optJSONArray("direct_apps");

                                if (arr != null) {
                                    IntRange irng = MathUtils.range(0, arr.length());
                                    ArrayList<String> raw = new ArrayList<>(IterableUtils.sizeOrDefault(irng));
                                    Iterator it2 = irng.iterator();
                                    while (((IntProgressionIterator) it2).hasNext) {
                                        int i2 = ((IntProgressionIterator) it2).nextInt();
                                        raw.add(arr.optString(i2));
                                    }
                                    // Keeps each non-empty entry in order, repeats included;
                                    // unlike loadSplitSettings, entries are not trimmed here.
                                    List<String> dedup = new ArrayList<>();
                                    for (Object o5 : raw) {
                                        String pkg = (String) o5;
                                        pkg.getClass();
                                        if (pkg.length() > 0) {
                                            dedup.add(pkg);
                                        }
                                    }
                                    List<String> core = dedup;
                                    // Stored so that loadSplitSettings can resolve the same list
                                    // later.
                                    ZalneRenVpnService.coreDirect = core;
                                    // The resolved lists replace the core's direct_apps and set
                                    // call_tunnel_apps on r5, which is the object nested inside
                                    // obj4, so serialising obj4 carries both changes.
                                    SplitConfig ac = RouteResolver.resolveRoutes(ctx, core);
                                    SplitConfig ac2 = ac;
                                    r5.put("direct_apps", new JSONArray(ac2.directApps));
                                    r5.put("call_tunnel_apps", new JSONArray(ac2.callTunnelApps));
                                    prep = obj4.toString();
                                    return prep;
                                }
                            }
                        }
                    }
                } catch (Throwable t2) {
                    // Any failure here keeps prep exactly as the core returned it.
                    Log.w("ZalneRenVpn", "авто-список «мимо туннеля» не собрался — беру готовый список ядра", t2);
                }
            }

            return prep;
        } catch (Throwable $p) {
            // Every throwable, checked ones included, leaves unchanged through rethrowUnchecked;
            // the inner blocks catch their own errors, so this covers null arguments, the native
            // calls, the network report and the refusal JSON.
            throw rethrowUnchecked($p);
        }
    }

    /** Подготовка аккаунта с пустым запросом, без нажатия человека. */
    public static String prepareDefault(TunnelHelper th, Context ctx) {
        th.getClass();
        // Empty uuid and user false, so a lapse found in the core's reply stops the connection.
        return prepareAccount(ctx, "", false);
    }

    /** Запомнить, хочет ли человек туннель. При включении снимаются отметки
     * {@code off_boot} и {@code off_always_on}. */
    public static void setWanted(Context ctx, boolean want) {
        ctx.getClass();
        // Both edits go into one editor applied asynchronously. Turning the wish off leaves
        // off_boot and off_always_on as they are.
        SharedPreferences.Editor e = ctx.getSharedPreferences("zalneren-tunnel", Context.MODE_PRIVATE).edit()
                .putBoolean("wanted", want);
        if (want) {
            e.remove("off_boot").remove("off_always_on");
        }
        e.apply();
    }

    /**
     * Включить или выключить защиту от утечки. При выключении живой VPN-сервис получает
     * об этом задачу в главном потоке.
     */
    public static void setLeakGuardEnabled(Context ctx, boolean on) {
        ctx.getClass();
        // The flag is stored before notifying, so a task run by the service sees the new value;
        // enabling posts nothing.
        ctx.getSharedPreferences("zalneren-tunnel", Context.MODE_PRIVATE).edit().putBoolean("leak_guard", on).apply();
        if (!on) {
            ZalneRenVpnService svc;
            Reference liveRef = ZalneRenVpnService.live;
            if (liveRef != null) {
                svc = (ZalneRenVpnService) liveRef.get();
            } else {
                svc = null;
            }
            if (svc != null) {
                // Posted to the service's main looper only when a live service is reachable.
                new Handler(svc.getMainLooper()).post(new ServiceCallTask(svc, 4));
            }
        }
    }

    /** Сеть сотовая, и её оператор есть в {@code unvalidated_operators}? */
    public static boolean isUnvalidatedMobileOperator(Context ctx) {
        try {
            // Only a transport named "mobile" with a non-empty operator key can give true.
            if (NetworkUtils.transportName(ctx).equals("mobile")) {
                String key = NetworkUtils.operatorKey(ctx);
                if (key.length() > 0) {
                    SharedPreferences prefs = ctx.getSharedPreferences("zalneren-tunnel", Context.MODE_PRIVATE);
                    // A null set is replaced by an empty one, which never contains the key.
                    Set<String> unvalidated = prefs.getStringSet("unvalidated_operators", SetsKt.emptySet());
                    if (unvalidated == null) {
                        unvalidated = SetsKt.emptySet();
                        return unvalidated.contains(key);
                    }
                    return unvalidated.contains(key);
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /** Выбрать сеть среди всех проверенных сетей с интернетом; {@code null}, если не нашлось
     * или менеджер сетей недоступен. */
    public static Network findValidatedCellNetwork(Context ctx) {
        try {
            ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
            if (cm == null) {
                return null;
            }
            // Keeps networks with internet capability that are not VPNs, with no transport filter;
            // the choice among them is left to NetworkUtils.pickNetwork.
            Network[] allNets = cm.getAllNetworks();
            List cellValidated = new ArrayList();
            for (Network n2 : allNets) {
                NetworkCapabilities nc2 = cm.getNetworkCapabilities(n2);
                if (nc2 != null && nc2.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && nc2.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    cellValidated.add(n2);
                }
            }
            return NetworkUtils.pickNetwork(cm, cellValidated);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Туннель нужен? Выбор человека, по умолчанию — нет. */
    public static boolean isWanted(Context ctx) {
        ctx.getClass();
        // Default false when the user never chose.
        return ctx.getSharedPreferences("zalneren-tunnel", Context.MODE_PRIVATE).getBoolean("wanted", false);
    }

    /** Пробросить проверяемое исключение без объявления в {@code throws}. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler accepts it, and the
        // cast is erased at runtime, so the original throwable propagates unchanged; the return
        // type only lets callers write throw, and it never returns normally.
        throw (T) thrown;
    }
}
