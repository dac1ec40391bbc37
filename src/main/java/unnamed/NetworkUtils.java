package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zalneren.vpn.TunnelWatchdog;
import org.zalneren.vpn.ZalneRenNative;

/**
 * Base of the status-bar controllers and a few value types, and the app's network helpers: the
 * network under the tunnel, its transport and operator, its resolvers, and DNS messages for the
 * call DNS proxy.
 */
public abstract class NetworkUtils {

    /** Dark status-bar icons on a light background; the base has no way to set them. */
    public void setLightStatusBars(boolean light) {
    }

    /// Сеть под туннелем: активная, если это не VPN, иначе первая не-VPN сеть с интернетом;
    /// `null`, если такой нет.
    public static Network currentCarrier(Context context) {
        try {
            final ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            if (cm == null) return null;
            final Network active = cm.getActiveNetwork();
            final NetworkCapabilities activeCaps = active != null ? cm.getNetworkCapabilities(active) : null;
            // Capability 12 is INTERNET, 15 NOT_VPN: with our tunnel up the active network is the
            // tunnel itself, and the carrier is the network beneath it.
            if (activeCaps != null && activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return active;
            for (final Network network : cm.getAllNetworks()) {
                final NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return network;
            }
        } catch (Throwable cause) {
            Log.d("ZalneRenVpn", "сеть под туннелем не узнали", cause);
        }
        return null;
    }

    /// "wifi", "mobile", "ethernet" или "other" для сети под туннелем; пустая строка без сети.
    public static String transportName(Context context) {
        try {
            final Network network = currentCarrier(context);
            final ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            final NetworkCapabilities caps = network != null && cm != null ? cm.getNetworkCapabilities(network) : null;
            if (caps == null) return "";
            // Transport 1 is WIFI, 0 CELLULAR, 3 ETHERNET, as in readNetworkSnapshot.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobile";
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
        } catch (Throwable cause) {
            return "";
        }
    }

    /// Код оператора сотовой сети под туннелем; пустая строка не на сотовой сети.
    public static String operatorKey(Context context) {
        return transportName(context).equals("mobile") ? SelfUpdateUtils.getNetworkOperatorCode(context) : "";
    }

    /// Имя оператора SIM данных; пустая строка, если не узнали.
    public static String carrierName(Context context) {
        try {
            final TelephonyManager tm = SelfUpdateUtils.getTelephonyManager(context);
            final String name = tm != null ? tm.getNetworkOperatorName() : null;
            return name != null ? name.trim() : "";
        } catch (Throwable cause) {
            return "";
        }
    }

    /** The first network of the list that the system validated, or null. */
    public static Network pickNetwork(ConnectivityManager cm, List networks) {
        for (final Object network : networks) {
            final NetworkCapabilities caps = cm.getNetworkCapabilities((Network) network);
            // Capability 16 is VALIDATED.
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return (Network) network;
        }
        return null;
    }

    /// Резолверы сети под туннелем; пустой список, если сети нет или она их не сообщила.
    public static List dnsServers(Context context) {
        final ArrayList servers = new ArrayList();
        try {
            final Network network = currentCarrier(context);
            final ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            final LinkProperties link = network != null && cm != null ? cm.getLinkProperties(network) : null;
            if (link != null) servers.addAll(link.getDnsServers());
        } catch (Throwable cause) {
            Log.d("ZalneRenVideo", "резолверы сети не узнали", cause);
        }
        return servers;
    }

    /** Tells the core which network it is on (transport and operator). */
    public static void update(Context context) {
        try {
            ZalneRenNative.INSTANCE.accountSetNetwork(transportName(context), carrierName(context));
        } catch (Throwable cause) {
            Log.d("ZalneRen", "ядру сеть не назвали", cause);
        }
    }

    /** After a sign-out the tunnel is no longer wanted, and the death watchdog stops watching. */
    public static void onLogout(Context context) {
        TunnelHelper.setWanted(context, false);
        try {
            final PendingIntent alarm = PendingIntent.getBroadcast(context, TunnelWatchdog.REQUEST_CODE,
                new Intent(context, TunnelWatchdog.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            final AlarmManager am = context.getSystemService(AlarmManager.class);
            if (alarm != null && am != null) am.cancel(alarm);
        } catch (Throwable cause) {
            Log.d("ZalneRen", "сторож гибели при выходе не снят", cause);
        }
        Log.i("ZalneRen", "вышли из аккаунта — туннель больше не нужен");
    }

    public static List<String> readLines(BufferedReader reader) {
        return kotlin.io.TextStreamsKt.readLines(reader);
    }

    /** The list with one more element at its end; the list itself is left as it was. */
    public static ArrayList plus(Collection list, Object element) {
        final ArrayList out = new ArrayList(list.size() + 1);
        out.addAll(list);
        out.add(element);
        return out;
    }

    /// Отложенная весть из строки вида Note(kind=…, atMs=…, text=…); `null`, если не разобралась.
    public static Note parseNote(String line) {
        // The line is Note.toString(): the kind ends at ", atMs=", the time at ", text=", and the
        // text runs to the closing parenthesis, so it may itself hold commas.
        if (!line.startsWith("Note(kind=") || !line.endsWith(")")) return null;
        final int atMs = line.indexOf(", atMs=");
        final int text = atMs < 0 ? -1 : line.indexOf(", text=", atMs);
        if (text < 0) return null;
        final Long at = kotlin.text.StringsKt.toLongOrNull(line.substring(atMs + 7, text));
        if (at == null) return null;
        return new Note(at, line.substring(10, atMs), line.substring(text + 7, line.length() - 1));
    }

    /**
     * A value as the JSON method codec carries it: null as JSONObject.NULL, collections and arrays
     * as JSONArray, maps as JSONObject, boxed primitives and strings as they are, other java.*
     * values as their text. Anything else gives null.
     */
    public static Object toJsonValue(Object value) {
        if (value == null) return JSONObject.NULL;
        if (value instanceof JSONArray || value instanceof JSONObject || value.equals(JSONObject.NULL)) return value;
        try {
            if (value instanceof Collection) {
                final JSONArray array = new JSONArray();
                for (final Object item : (Collection) value) array.put(toJsonValue(item));
                return array;
            }
            if (value.getClass().isArray()) {
                final JSONArray array = new JSONArray();
                final int length = Array.getLength(value);
                for (int i = 0; i < length; i++) array.put(toJsonValue(Array.get(value, i)));
                return array;
            }
            if (value instanceof Map) {
                final JSONObject object = new JSONObject();
                for (final Object entry : ((Map) value).entrySet()) {
                    object.put((String) ((Map.Entry) entry).getKey(), toJsonValue(((Map.Entry) entry).getValue()));
                }
                return object;
            }
            if (value instanceof Boolean || value instanceof Byte || value instanceof Character
                || value instanceof Double || value instanceof Float || value instanceof Integer
                || value instanceof Long || value instanceof Short || value instanceof String) {
                return value;
            }
            if (value.getClass().getPackage().getName().startsWith("java.")) return value.toString();
        } catch (Exception ignored) {
        }
        return null;
    }

    // ---- DNS messages of the call DNS proxy ----

    /** End of the question section's first entry (after its type and class), or -1. */
    private static int questionEnd(byte[] message) {
        if (message.length < 12 || (((message[4] & 0xFF) << 8) | (message[5] & 0xFF)) < 1) return -1;
        int pos = 12;
        while (pos < message.length) {
            final int length = message[pos] & 0xFF;
            if (length == 0) return pos + 5 <= message.length ? pos + 5 : -1;
            // A question name is never compressed.
            if (length > 63) return -1;
            pos += 1 + length;
        }
        return -1;
    }

    /// Имя и тип первого вопроса запроса; `null`, если запрос не разобрать.
    public static DnsQuestion parseQuestion(byte[] query) {
        final int end = questionEnd(query);
        if (end < 0) return null;
        final StringBuilder name = new StringBuilder();
        int pos = 12;
        for (int length; (length = query[pos] & 0xFF) != 0; pos += 1 + length) {
            if (name.length() > 0) name.append('.');
            for (int i = pos + 1; i <= pos + length; i++) name.append((char) (query[i] & 0xFF));
        }
        return new DnsQuestion(name.toString().toLowerCase(java.util.Locale.ROOT),
            ((query[end - 4] & 0xFF) << 8) | (query[end - 3] & 0xFF));
    }

    /** The header and question of a reply to the query, with the given rcode and answer count. */
    private static byte[] replyHead(byte[] query, int rcode, int answers) {
        final int end = questionEnd(query);
        final byte[] head = new byte[end];
        System.arraycopy(query, 0, head, 0, end);
        // QR set, opcode and RD kept, RA set; one question, no authority or additional records.
        head[2] = (byte) (0x80 | (query[2] & 0x79));
        head[3] = (byte) (0x80 | rcode);
        head[4] = 0;
        head[5] = 1;
        head[6] = (byte) (answers >> 8);
        head[7] = (byte) answers;
        head[8] = head[9] = head[10] = head[11] = 0;
        return head;
    }

    /// Ответ на запрос с адресами [addresses] (по 4 байта — A, по 16 — AAAA) и сроком [ttl] с.
    public static byte[] buildAnswer(byte[] query, List addresses, int ttl) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] head = replyHead(query, 0, addresses.size());
        out.write(head, 0, head.length);
        for (final Object item : addresses) {
            final byte[] address = (byte[]) item;
            final int type = address.length == 16 ? 28 : 1;
            // The owner name points back at the question name at offset 12; class IN.
            final byte[] record = {(byte) 0xC0, 12, 0, (byte) type, 0, 1,
                (byte) (ttl >>> 24), (byte) (ttl >>> 16), (byte) (ttl >>> 8), (byte) ttl,
                0, (byte) address.length};
            out.write(record, 0, record.length);
            out.write(address, 0, address.length);
        }
        return out.toByteArray();
    }

    /// Ответ SERVFAIL на запрос.
    public static byte[] buildFailure(byte[] query) {
        return replyHead(query, 2, 0);
    }

    /// Код ответа (RCODE); -1, если ответ короче заголовка.
    public static int responseCode(byte[] reply) {
        return reply.length < 12 ? -1 : reply[3] & 0x0F;
    }

    /// Адреса IPv4 из записей A ответа; пустой список, если их нет или ответ не разобрать.
    public static List extractAddresses(byte[] reply) {
        final ArrayList addresses = new ArrayList();
        try {
            if (reply.length < 12) return addresses;
            final int questions = ((reply[4] & 0xFF) << 8) | (reply[5] & 0xFF);
            final int answers = ((reply[6] & 0xFF) << 8) | (reply[7] & 0xFF);
            int pos = 12;
            for (int i = 0; i < questions; i++) pos = skipName(reply, pos) + 4;
            for (int i = 0; i < answers; i++) {
                pos = skipName(reply, pos);
                final int type = ((reply[pos] & 0xFF) << 8) | (reply[pos + 1] & 0xFF);
                final int length = ((reply[pos + 8] & 0xFF) << 8) | (reply[pos + 9] & 0xFF);
                pos += 10;
                if (pos + length > reply.length) break;
                if (type == 1 && length == 4) {
                    final byte[] address = new byte[4];
                    System.arraycopy(reply, pos, address, 0, 4);
                    addresses.add(address);
                }
                pos += length;
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
            // A truncated reply keeps the addresses read before the cut.
        }
        return addresses;
    }

    /** Offset just past a (possibly compressed) name that starts at pos. */
    private static int skipName(byte[] message, int pos) {
        while (true) {
            final int length = message[pos] & 0xFF;
            if (length == 0) return pos + 1;
            if ((length & 0xC0) == 0xC0) return pos + 2;
            pos += 1 + length;
        }
    }
}
