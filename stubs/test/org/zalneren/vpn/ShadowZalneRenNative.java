// Stand-in for the native core libzalneren_mobile behind org.zalneren.vpn.ZalneRenNative, which is
// not in this repository: a Robolectric shadow whose methods answer ZalneRenNative's native
// methods in Java. robolectric.properties registers it, so Robolectric instruments ZalneRenNative
// (System.loadLibrary is a no-op in instrumented code) and calls these methods; accountInit itself
// is the class's own Java. No address beyond 127.0.0.1 is ever contacted.
//
// Account state: one JSON file under the dataDir given to accountInitSealed, account.sealed
// (AES-GCM under the storage key, IV first) when a key is handed, account.json when the key was
// resolved without one; while the key is pending nothing is written. It holds the sign-in service
// stand-in's accounts (login, salted SHA-256 of the password, paid_until, owner, tunnel key,
// settings, support thread), the session, the known release, the call rooms and the reports.
//
// Replies, in the shapes the callers parse:
// - accountRequest, "response" style (login, register, logout, rotate_key, check_update,
//   get_settings, owner_alert, video_room): {"response":<method or "update"/"settings">, ...};
//   an error, also for an unknown method: {"response":"error","message":text}.
//   "ok" style (update_ready, download_update, support_list, tuning, bypass_*, relay_failed,
//   room_loads_inject, bond): {"ok":true,"result":{...}} or {"ok":false,"error":text}.
//   bond {"op":"add"|"upgrade"|"drop","routes":[{"name","socks"}]} takes routes whose socks5h://
//   proxy takes the greeting; drop lets them go.
// - accountPrepare(hostname) -> {"ok":true,"result":CONFIG} or {"ok":false,"code":"login_required",
//   "error":text}. CONFIG = {"tunnel_ipv4":"10.64.a.b","tunnel_ipv4_prefix":32,
//   "tunnel_ipv6":"fd64::a:b","tunnel_ipv6_prefix":128,"dns":"10.64.0.1","blocking":true,
//   "direct_apps":[],"call_tunnel_apps":[],"fresh_apps":[],"key":<the account's tunnel key>,
//   "ways":[WAY,...],"paid_until":sec} and, while unpaid, "lapsed_until":sec (when it lapsed; 0 if never paid)
//   and then "lapsed_said":text. A WAY is a query string: mode=<TransportCatalog key>&relay=<name>&
//   endpoint=127.0.0.1:<port>, or for the call-room way mode=video&relay=<name>&room=vkcalls:<room>.
//   After accountHintWhitelist(true) the video way comes first.
// - startTunnel(fd, config): config is CONFIG, optionally with "way": the WAY to use (else
//   ways[0]), and for a video way "socks": the room's socks5h:// proxy, which must take the
//   greeting -> {"ok":true,"relay":<relay>,"obfuscation":<mode>} or {"ok":false,"error":text}.
// - stats() -> {"running":bool,"last_handshake_secs":int (-1: none),"handshakes","rejected",
//   "redials_asked","probes","relay","obfuscation","dead_why"}.
// - waitForHandshake succeeds only while the tunnel runs with the signed-in account's current key
//   and a paid subscription (the server refuses others; "rejected" and "dead_why" tell why);
//   probeData, confirmData and reconnectTransport answer from that.
// The subscription is a billing answer: unpaid (lapsed) until a test's own call to payForTests.
// Settings: system property zalneren.update.base (e.g. http://127.0.0.1:8080) is the update server
// that check_update asks (<base>/app/v1/update?current=..&platform=android, a release description
// {"version","size","url","sha256"}); unset, check_update answers that the server is unreachable.
// Test hooks: supportReplyForTests adds an owner reply to the support thread; directSignInFails
// makes login and register answer a network error unless their fields carry "socks" (a request
// repeated through a call room), whose proxy is then checked.
package org.zalneren.vpn;

import android.os.SystemClock;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import unnamed.AppState;

@Implements(value = ZalneRenNative.class, isInAndroidSdk = false)
public class ShadowZalneRenNative {
    private static final String TAG = "GoLog";
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Test hook: login and register fail as offline unless they come through a call room. */
    public static volatile boolean directSignInFails;

    // Account state and where it lives; guarded by LOCK.
    private static String dataDir;
    private static byte[] storageKey;
    private static boolean keyPending;
    private static JSONObject state;
    private static String initError;
    private static boolean logging;
    private static boolean whitelistHint;
    private static String networkType = "";
    private static String networkName = "";

    // The core's download of a release.
    private static final AtomicLong downloadDone = new AtomicLong();
    private static final AtomicLong downloadTotal = new AtomicLong();

    // The tunnel: what startTunnel was given and what happened since; guarded by LOCK.
    private static boolean running;
    private static int tunnelFd = -1;
    private static JSONObject tunnelConfig;
    private static String relay = "";
    private static String obfuscation = "none";
    private static long handshakeAt;
    private static long handshakes;
    private static long rejected;
    private static long redialsAsked;
    private static long probes;
    private static String deadWhy = "";

    /** For tests: a new app process, where the core forgets everything and the storage key is read anew. */
    public static void freshProcess() {
        reset();
        AppState.storageKey = null;
        AppState.storageKeyResolved = false;
        AppState.storageKeyFailures = 0;
        AppState.storageKeyFailedAt = 0;
    }

    /** For tests: forgets everything (Robolectric runs no resetter of a shadow named in the config). */
    public static void reset() {
        synchronized (LOCK) {
            directSignInFails = false;
            dataDir = null;
            storageKey = null;
            keyPending = false;
            state = null;
            initError = null;
            whitelistHint = false;
            networkType = "";
            networkName = "";
            downloadDone.set(0);
            downloadTotal.set(0);
            running = false;
            tunnelFd = -1;
            tunnelConfig = null;
            relay = "";
            obfuscation = "none";
            handshakeAt = 0;
            handshakes = rejected = redialsAsked = probes = 0;
            deadWhy = "";
        }
    }

    /** Billing for tests only: the signed-in account is paid for this many days from now. */
    public static void payForTests(int days) {
        synchronized (LOCK) {
            JSONObject account = signedIn();
            if (account == null) throw new IllegalStateException("no account signed in");
            put(account, "paid_until", nowSec() + days * 86400L);
            save();
        }
    }

    /** For tests: the service's support answers the signed-in account's thread with this text. */
    public static void supportReplyForTests(String text) {
        synchronized (LOCK) {
            JSONObject account = signedIn();
            if (account == null) throw new IllegalStateException("no account signed in");
            JSONArray messages = account.optJSONObject("support").optJSONArray("messages");
            messages.put(obj("id", messages.length() + 1, "from_owner", true, "text", text));
            save();
        }
    }

    // ---- account state ----

    @Implementation
    protected String accountInitSealed(String dir, byte[] key, boolean pending) {
        synchronized (LOCK) {
            boolean sameDir = dir.equals(dataDir);
            boolean sameKey = Arrays.equals(key, storageKey) && pending == keyPending;
            if (!sameDir || state == null) {
                dataDir = dir;
                storageKey = key;
                keyPending = pending;
                load();
            } else if (!sameKey) {
                // A key that arrives later seals the state already read.
                storageKey = key;
                keyPending = pending;
                save();
            }
            if (state == null) return fail(initError);
            File sealed = new File(dir, "account.sealed");
            return ok(obj("logged_in", signedIn() != null, "sealed", sealed.exists(), "key_pending", pending));
        }
    }

    private static void load() {
        state = null;
        initError = null;
        File sealed = new File(dataDir, "account.sealed");
        File plain = new File(dataDir, "account.json");
        try {
            if (sealed.exists()) {
                if (storageKey == null) {
                    initError = keyPending ? "ключ хранилища ещё не получен" : "данные запечатаны, а ключа нет";
                    return;
                }
                byte[] data = Files.readAllBytes(sealed.toPath());
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(storageKey, "AES"), new GCMParameterSpec(128, data, 0, 12));
                state = new JSONObject(new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8));
            } else if (plain.exists()) {
                state = new JSONObject(new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8));
                // A plain state is sealed as soon as there is a key.
                if (storageKey != null) save();
            } else {
                state = new JSONObject().put("accounts", new JSONObject());
            }
        } catch (Exception e) {
            initError = "данные аккаунта не прочитаны: " + e.getMessage();
        }
    }

    private static void save() {
        if (state == null || keyPending && storageKey == null) return;
        try {
            byte[] data = state.toString().getBytes(StandardCharsets.UTF_8);
            File target = new File(dataDir, storageKey != null ? "account.sealed" : "account.json");
            if (storageKey != null) {
                byte[] iv = new byte[12];
                RANDOM.nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(storageKey, "AES"), new GCMParameterSpec(128, iv));
                byte[] body = cipher.doFinal(data);
                data = Arrays.copyOf(iv, 12 + body.length);
                System.arraycopy(body, 0, data, 12, body.length);
            }
            File part = new File(dataDir, target.getName() + ".part");
            Files.write(part.toPath(), data);
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (storageKey != null) new File(dataDir, "account.json").delete();
        } catch (Exception e) {
            Log.w(TAG, "account state not saved", e);
        }
    }

    @Implementation
    protected String accountState() {
        synchronized (LOCK) {
            if (state == null) return fail("ядро не готово");
            JSONObject account = signedIn();
            return ok(obj("logged_in", account != null,
                    "login", account == null ? JSONObject.NULL : state.optString("session"),
                    "subscription_active", account != null && account.optLong("paid_until") > nowSec(),
                    "paid_until", account == null ? 0 : account.optLong("paid_until")));
        }
    }

    @Implementation
    protected String accountPrepare(String hostname) {
        synchronized (LOCK) {
            JSONObject account = state == null ? null : signedIn();
            if (account == null) {
                return obj("ok", false, "code", "login_required", "error", "Войдите в аккаунт").toString();
            }
            byte[] h = sha256(account.optString("key"));
            int a = h[0] & 0xFF;
            int b = 2 + (h[1] & 0xFF) % 252;
            String name = hostname == null || hostname.isEmpty() ? "relay-1" : hostname;
            List<String> ways = new ArrayList<>();
            ways.add("mode=none&relay=" + name + "&endpoint=127.0.0.1:51820");
            ways.add("mode=tcp_tls&relay=" + name + "&endpoint=127.0.0.1:8443");
            ways.add("mode=amnezia&relay=" + name + "&endpoint=127.0.0.1:51821");
            JSONObject room = rooms().optJSONObject(0);
            // On a known whitelist network only the call room gets through, so it goes first.
            ways.add(whitelistHint ? 0 : ways.size(), "mode=video&relay=" + name + "&room=vkcalls:" + room.optString("room"));
            JSONObject config = obj("tunnel_ipv4", "10.64." + a + "." + b, "tunnel_ipv4_prefix", 32,
                    "tunnel_ipv6", "fd64::" + a + ":" + b, "tunnel_ipv6_prefix", 128,
                    "dns", "10.64.0.1", "blocking", true,
                    "direct_apps", new JSONArray(), "call_tunnel_apps", new JSONArray(), "fresh_apps", new JSONArray(),
                    "key", account.optString("key"), "ways", new JSONArray(ways),
                    "paid_until", account.optLong("paid_until"));
            long paidUntil = account.optLong("paid_until");
            if (paidUntil <= nowSec()) {
                // Never paid: lapsed_until 0, and the core's own words in lapsed_said.
                put(config, "lapsed_until", paidUntil > 0 ? paidUntil : 0);
                if (paidUntil <= 0) put(config, "lapsed_said", "Подписка не оформлена");
            }
            return ok(config);
        }
    }

    @Implementation
    protected void accountHintWhitelist(boolean whitelisted) {
        synchronized (LOCK) {
            whitelistHint = whitelisted;
        }
    }

    @Implementation
    protected void accountSetNetwork(String type, String name) {
        synchronized (LOCK) {
            networkType = type == null ? "" : type;
            networkName = name == null ? "" : name;
        }
    }

    @Implementation
    protected void accountReport(String kind, String target, String detail) {
        report(obj("kind", kind, "target", target, "detail", detail));
    }

    @Implementation
    protected void accountReportWay(String kind, String way, String target, String status, String detail) {
        report(obj("kind", kind, "way", way, "target", target, "status", status, "detail", detail));
    }

    private static void report(JSONObject entry) {
        synchronized (LOCK) {
            if (state == null) return;
            put(entry, "at", nowSec());
            JSONArray reports = state.optJSONArray("reports");
            if (reports == null) put(state, "reports", reports = new JSONArray());
            reports.put(entry);
            // The last hundred reports are kept.
            while (reports.length() > 100) reports.remove(0);
            save();
        }
    }

    @Implementation
    protected void initLogging() {
        logging = true;
    }

    // ---- account requests ----

    @Implementation
    protected String accountRequest(String method, String body) {
        if (logging) Log.i(TAG, "account request " + method);
        JSONObject f;
        try {
            f = new JSONObject(body == null || body.isEmpty() ? "{}" : body);
        } catch (JSONException e) {
            return error("поля запроса не разобраны");
        }
        if (method.equals("login") || method.equals("register")) {
            String socks = f.optString("socks");
            if (!socks.isEmpty()) {
                String why = throughRoom(socks);
                if (why != null) return error("Нет связи с сервисом: " + why);
            } else if (directSignInFails) {
                return error("Нет связи с сервисом");
            }
        }
        if (method.equals("check_update")) return checkUpdate(f.optString("current"));
        if (method.equals("bond")) return bond(f);
        if (method.equals("download_update")) return downloadUpdate();
        synchronized (LOCK) {
            if (state == null) return error("ядро не готово: " + (initError != null ? initError : "нет accountInit"));
            switch (method) {
                case "register": return register(f);
                case "login": return login(f);
                case "logout": return logout();
                case "rotate_key": return rotateKey();
                case "update_ready": return updateReady(f.optString("current"));
                case "get_settings": return getSettings();
                case "support_list": return supportList();
                case "owner_alert": return ownerAlert();
                case "video_room": return videoRoom(f.optInt("attempt"));
                case "room_loads_inject": return roomLoads(f);
                case "tuning": return ok(obj("network_type", networkType, "network", networkName, "whitelist", whitelistHint));
                case "bypass_network": return bypassRecord(f, "seen");
                case "relay_failed": return bypassRecord(f, "relays_failed");
                case "bypass_outcome": return bypassRecord(f, "worked");
                case "bypass_advice": return bypassAdvice(f);
                default: return error("неизвестный запрос: " + method);
            }
        }
    }

    private static String register(JSONObject f) {
        String login = f.optString("login");
        String password = f.optString("password");
        if (login.isEmpty() || password.isEmpty()) return error("нужны логин и пароль");
        JSONObject accounts = state.optJSONObject("accounts");
        if (accounts.has(login)) return error("такой логин уже есть");
        String salt = hex(random(16));
        // The first account of this service is its owner.
        JSONObject account = obj("salt", salt, "hash", hex(sha256(salt + password)), "paid_until", 0,
                "owner", accounts.length() == 0, "key", hex(random(32)), "registered_at", nowSec(),
                "settings", obj("split", obj("direct_apps_on", true, "direct_apps", JSONObject.NULL), "auto_update", true),
                "support", obj("seen_id", 0, "messages", new JSONArray()));
        put(accounts, login, account);
        put(state, "session", login);
        save();
        return response("register", obj("login", login));
    }

    private static String login(JSONObject f) {
        String login = f.optString("login");
        String password = f.optString("password");
        if (login.isEmpty() || password.isEmpty()) return error("нужны логин и пароль");
        JSONObject account = state.optJSONObject("accounts").optJSONObject(login);
        if (account == null || !MessageDigest.isEqual(hex(sha256(account.optString("salt") + password)).getBytes(),
                account.optString("hash").getBytes())) {
            return error("неверный логин или пароль");
        }
        put(state, "session", login);
        save();
        return response("login", obj("login", login, "paid_until", account.optLong("paid_until")));
    }

    private static String logout() {
        String was = state.optString("session");
        state.remove("session");
        save();
        return response("logout", obj("login", was));
    }

    private static String rotateKey() {
        JSONObject account = signedIn();
        if (account == null) return error("войдите в аккаунт");
        String key = hex(random(32));
        put(account, "key", key);
        save();
        return response("rotate_key", obj("key_id", hex(sha256(key)).substring(0, 8)));
    }

    private static String getSettings() {
        JSONObject account = signedIn();
        if (account == null) return error("войдите в аккаунт");
        return response("settings", obj("settings", account.optJSONObject("settings")));
    }

    private static String supportList() {
        JSONObject account = signedIn();
        if (account == null) return fail("войдите в аккаунт");
        return ok(account.optJSONObject("support"));
    }

    // The owner hears of trouble when failures were reported within the last hour.
    private static String ownerAlert() {
        JSONObject account = signedIn();
        if (account == null) return error("войдите в аккаунт");
        if (!account.optBoolean("owner")) return response("owner_alert", obj("owner", false));
        JSONArray reports = state.optJSONArray("reports");
        int count = 0;
        String last = "";
        for (int i = 0; reports != null && i < reports.length(); i++) {
            JSONObject r = reports.optJSONObject(i);
            if (nowSec() - r.optLong("at") < 3600) {
                count++;
                last = r.optString("kind");
            }
        }
        return response("owner_alert", obj("owner", true, "attention", count > 0,
                "headline", count == 0 ? "" : "сбоев за час: " + count + ", последний — " + last));
    }

    // The rooms of this service, made once; a room reported less loaded is offered first.
    private static String videoRoom(int attempt) {
        JSONArray rooms = rooms();
        List<JSONObject> order = new ArrayList<>();
        for (int i = 0; i < rooms.length(); i++) order.add(rooms.optJSONObject(i));
        JSONObject loads = state.optJSONObject("room_loads");
        if (loads != null) order.sort((x, y) -> Double.compare(loads.optDouble(x.optString("room"), 0), loads.optDouble(y.optString("room"), 0)));
        JSONObject room = order.get(Math.floorMod(attempt, order.size()));
        return response("video_room", obj("provider", "vkcalls", "transport", "vp8channel",
                "room", room.optString("room"), "key", room.optString("key")));
    }

    private static JSONArray rooms() {
        JSONArray rooms = state.optJSONArray("rooms");
        if (rooms == null) {
            rooms = new JSONArray();
            for (int i = 0; i < 4; i++) rooms.put(obj("room", hex(random(6)), "key", hex(random(16))));
            put(state, "rooms", rooms);
            save();
        }
        return rooms;
    }

    private static String roomLoads(JSONObject loads) {
        put(state, "room_loads", loads);
        save();
        return ok(obj("rooms", loads.length()));
    }

    // Reports of a network's bypass are kept per network name.
    private static String bypassRecord(JSONObject f, String what) {
        String network = f.optString("network");
        if (network.isEmpty()) return fail("нет сети");
        JSONObject bypass = state.optJSONObject("bypass");
        if (bypass == null) put(state, "bypass", bypass = new JSONObject());
        JSONObject entry = bypass.optJSONObject(network);
        if (entry == null) put(bypass, network, entry = new JSONObject());
        f.remove("network");
        put(f, "at", nowSec());
        put(entry, what, f);
        save();
        return ok(entry);
    }

    // A mode that worked on this network before is advised when another one is in use.
    private static String bypassAdvice(JSONObject f) {
        JSONObject bypass = state.optJSONObject("bypass");
        JSONObject entry = bypass == null ? null : bypass.optJSONObject(f.optString("network"));
        JSONObject worked = entry == null ? null : entry.optJSONObject("worked");
        String mode = worked == null ? "" : worked.optString("mode");
        boolean change = !mode.isEmpty() && !mode.equals(f.optString("mode"));
        return ok(change ? obj("switch", true, "mode", mode, "why", "на этой сети прошёл " + mode)
                : obj("switch", false));
    }

    // A request through a call room goes through the room's SOCKS5 proxy: it passes when the
    // proxy on this machine takes the greeting with the credentials in the socks5h:// address.
    private static String throughRoom(String socks) {
        try {
            URI uri = new URI(socks);
            String[] cred = uri.getRawUserInfo() == null ? new String[0] : uri.getRawUserInfo().split(":", 2);
            if (!"socks5h".equals(uri.getScheme()) || cred.length != 2) return "адрес обхода не разобран";
            if (!isLocal(uri.getHost())) return "обход не на этой машине";
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 3000);
                s.setSoTimeout(3000);
                OutputStream out = s.getOutputStream();
                DataInputStream in = new DataInputStream(s.getInputStream());
                out.write(new byte[]{5, 1, 2});
                if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 2) return "обход не принял вход по паролю";
                byte[] u = cred[0].getBytes(StandardCharsets.UTF_8);
                byte[] p = cred[1].getBytes(StandardCharsets.UTF_8);
                out.write(1);
                out.write(u.length);
                out.write(u);
                out.write(p.length);
                out.write(p);
                in.readUnsignedByte();
                return in.readUnsignedByte() == 0 ? null : "обход не принял учётные данные";
            }
        } catch (Exception e) {
            return "обход не ответил: " + e.getMessage();
        }
    }

    private static String bond(JSONObject f) {
        JSONArray routes = f.optJSONArray("routes");
        if (routes == null) return fail("нет путей");
        for (int i = 0; i < routes.length() && !f.optString("op").equals("drop"); i++) {
            String why = throughRoom(routes.optJSONObject(i).optString("socks"));
            if (why != null) return fail("путь " + routes.optJSONObject(i).optString("name") + ": " + why);
        }
        return ok(obj("routes", routes.length()));
    }

    // ---- updates ----

    private static String checkUpdate(String current) {
        String base = System.getProperty("zalneren.update.base", "");
        String raw;
        try {
            if (base.isEmpty()) throw new IllegalStateException("адрес не задан");
            raw = new String(fetch(base + "/app/v1/update?current=" + URLEncoder.encode(current, "UTF-8")
                    + "&platform=android", null), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return error("сервер обновлений недоступен: " + e.getMessage());
        }
        try {
            JSONObject accepted = new JSONObject(accept(raw, current)).optJSONObject("result");
            if (accepted == null) return error("описание выпуска не разобрано");
            return response("update", obj("available", accepted.opt("available")));
        } catch (JSONException e) {
            return error("описание выпуска не разобрано");
        }
    }

    @Implementation
    protected String accountAcceptUpdate(String raw, String current) {
        return accept(raw, current);
    }

    // A release newer than current is remembered; an older or equal one gives available null.
    private static String accept(String raw, String current) {
        synchronized (LOCK) {
            JSONObject release;
            try {
                release = new JSONObject(raw);
            } catch (JSONException e) {
                return fail("описание выпуска не разобрано");
            }
            String version = release.optString("version");
            String url = release.optString("url");
            if (version.isEmpty() || url.isEmpty()) return fail("в описании нет версии или файла");
            if (compareVersions(version, current) <= 0) return ok(obj("available", JSONObject.NULL, "url", ""));
            if (state != null) {
                put(state, "release", release);
                save();
            }
            return ok(obj("available", obj("version", version, "size", release.optLong("size")), "url", url));
        }
    }

    private static String updateReady(String current) {
        JSONObject release = state.optJSONObject("release");
        if (release == null) return fail("сначала проверьте обновления");
        if (compareVersions(release.optString("version"), current) <= 0) return fail("новее выпуска нет");
        File apk = releaseFile(release);
        if (!apk.isFile()) return fail("файл выпуска ещё не скачан");
        return ok(obj("path", apk.getAbsolutePath()));
    }

    private static String downloadUpdate() {
        JSONObject release;
        synchronized (LOCK) {
            if (state == null) return fail("ядро не готово");
            release = state.optJSONObject("release");
        }
        if (release == null) return fail("сначала проверьте обновления");
        File apk = releaseFile(release);
        File part = new File(apk.getPath() + ".part");
        try {
            apk.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(part)) {
                fetch(release.optString("url"), out);
            }
            String adopted = adopt(part.getAbsolutePath());
            if (!new JSONObject(adopted).optBoolean("ok")) throw new IllegalStateException(new JSONObject(adopted).optString("error"));
            return adopted;
        } catch (Exception e) {
            part.delete();
            String why = "сервер обновлений недоступен: " + e.getMessage();
            report(obj("kind", "update_download_failed", "target", release.optString("version"), "detail", why));
            return obj("ok", false, "error", why, "reported", true).toString();
        }
    }

    @Implementation
    protected String accountAdoptUpdate(String path) {
        return adopt(path);
    }

    // A file is adopted when it is the remembered release by size and SHA-256; it moves to
    // files/updates under the data dir.
    private static String adopt(String path) {
        synchronized (LOCK) {
            JSONObject release = state == null ? null : state.optJSONObject("release");
            if (release == null) return fail("сначала проверьте обновления");
            File file = new File(path);
            try {
                if (!file.isFile()) return fail("файла нет");
                long size = release.optLong("size");
                if (size > 0 && file.length() != size) return fail("размер не тот: " + file.length());
                String sha = release.optString("sha256");
                if (!sha.isEmpty() && !sha.equalsIgnoreCase(hex(sha256(Files.readAllBytes(file.toPath()))))) {
                    return fail("подпись файла не сошлась");
                }
                File apk = releaseFile(release);
                apk.getParentFile().mkdirs();
                if (!file.getCanonicalPath().equals(apk.getCanonicalPath())) {
                    Files.move(file.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return ok(obj("path", apk.getAbsolutePath()));
            } catch (Exception e) {
                return fail("файл не принят: " + e.getMessage());
            }
        }
    }

    @Implementation
    protected String accountDownloadProgress() {
        return ok(obj("done", downloadDone.get(), "total", downloadTotal.get()));
    }

    private static File releaseFile(JSONObject release) {
        return new File(new File(dataDir, "updates"), "zalneren-" + release.optString("version") + ".apk");
    }

    // GET from the update server on this machine; into out (counting the download) or returned.
    private static byte[] fetch(String address, OutputStream out) throws Exception {
        URL url = new URL(address);
        if (!isLocal(url.getHost())) throw new IllegalStateException("адрес не на этой машине: " + url.getHost());
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        try {
            if (c.getResponseCode() != 200) throw new IllegalStateException("status " + c.getResponseCode());
            if (out == null) {
                try (InputStream in = c.getInputStream()) {
                    return in.readAllBytes();
                }
            }
            downloadDone.set(0);
            downloadTotal.set(Math.max(0, c.getContentLengthLong()));
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    downloadDone.addAndGet(n);
                }
            }
            return null;
        } finally {
            c.disconnect();
        }
    }

    // Only this machine, by a literal address or localhost: no name is ever looked up.
    private static boolean isLocal(String host) {
        return host != null && (host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]") || host.equals("::1"));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+");
        String[] y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    // ---- tunnel ----

    @Implementation
    protected String startTunnel(int fd, String config) {
        JSONObject c;
        String way;
        try {
            c = new JSONObject(config);
            JSONArray ways = c.optJSONArray("ways");
            way = c.optString("way", ways != null ? ways.optString(0) : "");
        } catch (JSONException e) {
            return fail("настройки не разобраны");
        }
        // A call-room way runs through the room's local proxy, handed under "socks".
        if (wayParam(way, "mode").equals("video")) {
            String why = c.optString("socks").isEmpty() ? "нет прокси комнаты" : throughRoom(c.optString("socks"));
            if (why != null) return fail("комната не отвечает: " + why);
        }
        synchronized (LOCK) {
            running = false;
            if (fd < 0) return fail("нет дескриптора");
            if (way.isEmpty()) return fail("в настройках нет пути");
            tunnelFd = fd;
            tunnelConfig = c;
            relay = wayParam(way, "relay");
            obfuscation = wayParam(way, "mode").isEmpty() ? "none" : wayParam(way, "mode");
            handshakeAt = 0;
            handshakes = rejected = redialsAsked = probes = 0;
            deadWhy = "";
            running = true;
            return obj("ok", true, "relay", relay, "obfuscation", obfuscation).toString();
        }
    }

    @Implementation
    protected void stopTunnel() {
        synchronized (LOCK) {
            running = false;
            tunnelFd = -1;
            deadWhy = "остановлен";
        }
    }

    @Implementation
    protected boolean waitForHandshake(int timeoutMs) {
        synchronized (LOCK) {
            return handshake();
        }
    }

    // The server takes the handshake only with the signed-in account's current key, paid up.
    private static boolean handshake() {
        if (!running) return false;
        JSONObject account = state == null ? null : signedIn();
        if (account == null || !account.optString("key").equals(tunnelConfig.optString("key"))) {
            deadWhy = "ключ не принят";
        } else if (account.optLong("paid_until") <= nowSec()) {
            deadWhy = "подписка не оплачена";
        } else {
            handshakeAt = SystemClock.elapsedRealtime();
            handshakes++;
            deadWhy = "";
            return true;
        }
        rejected++;
        return false;
    }

    @Implementation
    protected boolean probeData(int timeoutMs) {
        synchronized (LOCK) {
            probes++;
            return running && handshakeAt > 0;
        }
    }

    @Implementation
    protected boolean confirmData(int timeoutMs) {
        return probeData(timeoutMs);
    }

    @Implementation
    protected boolean reconnectTransport(int mode) {
        synchronized (LOCK) {
            if (!running) return false;
            redialsAsked++;
            return handshake();
        }
    }

    @Implementation
    protected String stats() {
        synchronized (LOCK) {
            return obj("running", running,
                    "last_handshake_secs", handshakeAt == 0 ? -1 : (SystemClock.elapsedRealtime() - handshakeAt) / 1000,
                    "handshakes", handshakes, "rejected", rejected, "redials_asked", redialsAsked, "probes", probes,
                    "relay", relay, "obfuscation", obfuscation, "dead_why", deadWhy).toString();
        }
    }

    private static String wayParam(String way, String key) {
        for (String pair : way.split("&")) {
            if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
        }
        return "";
    }

    // ---- helpers ----

    private static JSONObject signedIn() {
        String login = state.optString("session");
        return login.isEmpty() ? null : state.optJSONObject("accounts").optJSONObject(login);
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String response(String kind, JSONObject body) {
        put(body, "response", kind);
        return body.toString();
    }

    private static String error(String message) {
        return obj("response", "error", "message", message).toString();
    }

    private static String ok(JSONObject result) {
        return obj("ok", true, "result", result).toString();
    }

    private static String fail(String error) {
        return obj("ok", false, "error", error).toString();
    }

    private static long nowSec() {
        return System.currentTimeMillis() / 1000;
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static byte[] sha256(String s) {
        return sha256(s.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
