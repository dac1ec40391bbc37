/*
 * Fetches an update description and the release file through Android's system DownloadManager
 * rather than the native core, and passes each result to ZalneRenNative for acceptance. Both
 * checkUpdate and downloadUpdate fetch the description from serverAddress(...) and hand it, with
 * the token, to accountAcceptUpdate. downloadUpdate then enqueues the file, polls
 * queryDownloadStatus every 300 ms while publishing progress in the shared static fields, and
 * gives the finished file to accountAdoptUpdate. Its failures return null and leave a short reason
 * in statusMessage. The static fields are read across threads and are reset at the start of each
 * download.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;
import org.zalneren.vpn.ZalneRenNative;
import org.zalneren.vpn.ZalneRenVpnService;

public abstract class SystemDownloadUpdater {
    // идёт ли сейчас системная закачка
    public static volatile boolean downloading = false;

    // прогресс закачки: получено и ожидается байт
    public static final AtomicLong bytesDownloaded = new AtomicLong(0L);
    /**
     * Holds the size from the description, or 0 when the description gives none, so 0 means
     * unknown.
     */
    public static final AtomicLong totalBytes = new AtomicLong(0L);
    // почему последняя попытка закачки не удалась
    public static volatile String statusMessage = "";

    /**
     * Запрашивает описание выпуска в обход ядра: принудительно или когда поднят VPN.
     */
    public static String checkUpdate(Context context, String token, boolean includePlanned) throws IOException, InterruptedException, JSONException {
        // Unless the caller forces it, nothing is fetched when the VPN check fails.
        if (!(includePlanned || isVpnActive(context))) return null;
        Log.i("ZalneRenUpdateVia", "ядро не дозвонилось — спрашиваю про выпуск системным загрузчиком");
        String raw = SharedUtils.fetchViaDownloadManager(context, serverAddress("https://api.update.example/app/v1/update?current=0.0.0&platform=android"), 22_000L);
        if (raw == null) return null;
        // A null reply from the core means the description was not accepted, and the method
        // returns null.
        String reply = ZalneRenNative.INSTANCE.accountAcceptUpdate(raw, token);
        if (reply == null) return null;
        JSONObject body = new JSONObject(reply);
        // A missing ok flag counts as false.
        if (!body.optBoolean("ok", false)) {
            Log.w("ZalneRenUpdateVia", "описание выпуска не принято: " + body.optString("error"));
            return null;
        }
        JSONObject r = body.optJSONObject("result");
        JSONObject available = r != null ? r.optJSONObject("available") : null;
        // The answer always has the same shape, with JSON null for available when the core's
        // result lacks it.
        JSONObject out = new JSONObject()
                .put("response", "update")
                .put("available", available == null ? JSONObject.NULL : available);
        return out.toString();
    }

    /**
     * Качает файл выпуска системным загрузчиком и отдаёт его ядру на проверку.
     */
    public static String downloadUpdate(Context context, String token, TimeBudget budget) throws IOException, InterruptedException, JSONException {
        // Throws NullPointerException on a null budget before any shared state is reset or any
        // request is made.
        budget.getClass();
        // Despite its name, this is the start time, used to charge the description request against
        // the total budget.
        long deadline = SystemClock.elapsedRealtime();
        bytesDownloaded.set(0L);
        totalBytes.set(0L);
        statusMessage = "";
        String raw = SharedUtils.fetchViaDownloadManager(context, serverAddress("https://api.update.example/app/v1/update?current=0.0.0&platform=android"), 22_000L);
        if (raw == null) {
            statusMessage = "описание не пришло";
            return null;
        }
        String reply = ZalneRenNative.INSTANCE.accountAcceptUpdate(raw, token);
        if (reply == null) {
            statusMessage = "ядро не ответило";
            return null;
        }
        JSONObject body = new JSONObject(reply);
        // Only a missing result object counts as rejection here; the ok flag is not read.
        JSONObject r = body.optJSONObject("result");
        if (r == null) {
            String error = body.optString("error");
            statusMessage = "описание не принято: ".concat(StringUtils.truncate(30, error));
            return null;
        }
        String url = r.optString("url", "");
        JSONObject available = r.optJSONObject("available");
        // Stays 0 when available or its size is absent; the speed check then treats the remaining
        // time as unknown.
        long expectedSize = available != null ? available.optLong("size", 0L) : 0L;
        if (url.length() == 0) {
            statusMessage = "в описании нет файла";
            return null;
        }
        Log.i("ZalneRenUpdateVia", "качаю файл выпуска системным загрузчиком");
        // остаток общего бюджета за вычетом запроса описания
        long take = budget.totalMillis - (SystemClock.elapsedRealtime() - deadline);
        // Zero or a negative value turns off the no-bytes limit checked in the loop.
        long noBytes = budget.noBytesMillis;
        Object manager = context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager downloader = manager instanceof DownloadManager ? (DownloadManager) manager : null;
        if (downloader == null) {
            statusMessage = "загрузчика нет";
            return null;
        }
        File dir = context.getExternalFilesDir("update");
        if (dir == null) {
            statusMessage = "некуда класть";
            return null;
        }
        // Убираем свои брошенные заказы прошлых запусков: узнаём их по заголовку
        // или по тому, что файл лежит в нашей папке.
        try {
            // FAILED orders are not selected, so only pending, running, paused or finished
            // leftovers are removed.
            Cursor c = downloader.query(
                    new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
                            | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_SUCCESSFUL));
            if (c != null) {
                ArrayList<Long> stale = new ArrayList<>();
                try {
                    int idCol = c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
                    int titleCol = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
                    int uriCol = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    while (c.moveToNext()) {
                        String title = titleCol >= 0 ? c.getString(titleCol) : null;
                        String local = uriCol >= 0 ? c.getString(uriCol) : null;
                        // An order is ours when its local file path lies under the update folder.
                        boolean ours = local != null && Uri.parse(local).getPath() != null
                                && Uri.parse(local).getPath().startsWith(dir.getAbsolutePath());
                        // Leftovers match by the same title this method gives its own requests, or
                        // by location.
                        if (SelfUpdateUtils.areEqual(title, "ZalneRen — обновление") || ours) {
                            stale.add(c.getLong(idCol));
                        }
                    }
                } finally {
                    // The cursor is closed before remove is called on the collected ids.
                    c.close();
                }
                if (!stale.isEmpty()) {
                    int count = stale.size();
                    long[] ids = new long[count];
                    int index = 0;
                    for (Long id : stale) {
                        ids[index++] = id;
                    }
                    Log.w("ZalneRenUpdateVia", "брошенные заказы прошлых запусков убраны: "
                            + downloader.remove(Arrays.copyOf(ids, ids.length)) + " из " + stale.size());
                }
            }
        } catch (Throwable cleanupError) {
            Log.w("ZalneRenUpdateVia", "брошенные заказы не убраны", cleanupError);
        }
        // чистим папку от файлов прошлых закачек
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) {
                f.delete();
            }
        }
        String name = Strings.wrap(System.currentTimeMillis(), "update-", ".apk");
        // out points to the same folder and name given to the request, so out.exists() later
        // checks the downloaded file.
        File out = new File(dir, name);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
                .setDestinationInExternalFilesDir(context, "update", name)
                .setTitle("ZalneRen — обновление")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);
        long id;
        try {
            id = downloader.enqueue(req);
        } catch (Throwable refused) {
            Log.w("ZalneRenUpdateVia", "загрузчик не принял заказ", refused);
            statusMessage = "заказ не принят";
            return null;
        }
        // Progress is reset again right before polling, with the expected size published for
        // readers.
        bytesDownloaded.set(0L);
        totalBytes.set(expectedSize);
        downloading = true;
        long start = SystemClock.elapsedRealtime();
        // Starts at -1 so the first poll always counts as a change.
        long lastBytes = -1L;
        // lastProgress — когда последний раз менялось число байтов,
        // lastChange — когда последний раз менялся статус заказа
        int lastStatus = -1;
        long lastChange = start;
        long lastSpeedCheck = start;
        long lastProgress = start;
        // Byte count at the last speed checkpoint.
        long speedFrom = 0L;
        File result;
        try {
            while (true) {
                DownloadStatus status = queryDownloadStatus(downloader, id);
                long progressNow = SystemClock.elapsedRealtime();
                if (status.bytesSoFar != lastBytes) {
                    lastBytes = status.bytesSoFar;
                    bytesDownloaded.set(lastBytes < 0L ? 0L : lastBytes);
                    lastProgress = progressNow;
                }
                int statusNow = status.status;
                if (statusNow != lastStatus) {
                    lastStatus = statusNow;
                    lastChange = progressNow;
                }
                // A finished order whose file is missing yields a null result. The finally block
                // then removes the order, because out does not exist.
                if (statusNow == DownloadManager.STATUS_SUCCESSFUL) {
                    result = out.exists() ? out : null;
                    if (result == null) {
                        statusMessage = "файла нет после закачки";
                        result = null;
                    }
                    break;
                }
                // queryDownloadStatus also reports FAILED when the order row has vanished, so a
                // removed order ends here.
                if (statusNow == DownloadManager.STATUS_FAILED) {
                    Log.w("ZalneRenUpdateVia", "загрузчик отказал: " + status.reason);
                    statusMessage = "отказ " + status.reason;
                    return null;
                }
                // Закачка стоит: ни байта с начала, либо байты и статус давно не менялись.
                // На паузе в ожидании повтора после первых байтов ждём дольше.
                boolean inflight = lastBytes > 0L;
                boolean wantRetry = statusNow == DownloadManager.STATUS_PAUSED;
                // The longer 240 s limit applies only when bytes have arrived and the order is
                // PAUSED. Otherwise the limit is 90 s.
                long stall = (!inflight || !wantRetry) ? 90_000L : 240_000L;
                // With no bytes yet, time is counted from start; otherwise from the later of the
                // last byte change and the last status change. For example, bytes last changed at
                // 10 s and status at 2 s; at 101 s, 91 > 90 and the download is dropped.
                if (progressNow - (inflight ? Math.max(lastProgress, lastChange) : start) > stall) {
                    Log.w("ZalneRenUpdateVia", "закачка молчит " + stall/1000 + " с — бросаю");
                    statusMessage = inflight ? "молчит " + stall/1000 + " с" + (wantRetry ? " (ждал повтора " + status.reason + ")" : "") : ("ни байта за " + stall/1000 + " с");
                    return null;
                }
                // Раз в минуту меряем скорость между замерами; слишком медленную
                // закачку бросаем и отдаём ядру.
                long duration = progressNow - lastSpeedCheck;
                // The check runs once at least 60 s have passed since the last checkpoint.
                if (duration >= 60_000L) {
                    Long probe = null;
                    if (duration >= 60_000L && lastBytes > 0L) {
                        long baseBytes = speedFrom < 0L ? 0L : speedFrom;
                        long bytesSince = lastBytes - baseBytes;
                        if (bytesSince < 0L) bytesSince = 0L;
                        // Speed in bytes per second over that window. The drop threshold is 32768
                        // B/s, that is 32 KB/s.
                        long probeSpeed = bytesSince * 1000L / duration;
                        if (probeSpeed < 32_768L) {
                            long remaining = expectedSize - lastBytes;
                            if (remaining < 0L) remaining = 0L;
                            // A slow download is dropped when the size is unknown, the speed is 0,
                            // or more than 120 s remain. For example, 42428800 bytes left at 20000
                            // B/s gives 2121 s and the download is dropped, while 1000000 bytes
                            // left gives 50 s and it continues.
                            probe = expectedSize <= 0L || probeSpeed <= 0L || remaining / probeSpeed > 120L ? (probeSpeed) : null;
                        }
                    }
                    if (probe != null) {
                        Log.w("ZalneRenUpdateVia", "загрузчик идёт " + probe/1024L + " КБ/с — отдаю ядру: у него зеркала");
                        statusMessage = "медленно, " + probe/1024L + " КБ/с";
                        return null;
                    }
                    // The checkpoint advances even when no bytes have arrived yet.
                    speedFrom = lastBytes < 0L ? 0L : lastBytes;
                    lastSpeedCheck = progressNow;
                }
                if (noBytes > 0L && progressNow - lastProgress > noBytes) {
                    Log.w("ZalneRenUpdateVia", "по кнопке: байтов нет " + noBytes/1000L + " с — отдаю ядру");
                    statusMessage = "без байтов " + noBytes/1000L + " с (предел кнопки)";
                    return null;
                }
                // The total time limit, counted from enqueue, is the budget left after the
                // description request.
                if (progressNow - start > take) {
                    Log.w("ZalneRenUpdateVia", "закачка идёт дольше " + take/1000L + " с — бросаю");
                    statusMessage = "не уложился в " + formatDuration(take/1000L);
                    return null;
                }
                // An interrupt here propagates as InterruptedException after the finally block
                // runs.
                Thread.sleep(300L);
            }
        } finally {
            downloading = false;
            boolean ours = out.exists();
            // The order is kept only if its file exists and the service reports success. Any other
            // exit removes it, and DownloadManager.remove also deletes the order's downloaded
            // file.
            boolean done = ours && queryDownloadStatus(downloader, id).status == DownloadManager.STATUS_SUCCESSFUL;
            if (!done) {
                try {
                    downloader.remove(id);
                } catch (Throwable removeError) {
                    Log.w("ZalneRenUpdateVia", "заказ не убран", removeError);
                }
            }
        }
        if (result == null) {
            return null;
        }
        // файл проверяет и принимает ядро
        String adopted = ZalneRenNative.INSTANCE.accountAdoptUpdate(result.getAbsolutePath());
        if (adopted != null) {
            try {
                // An unparsable reply falls through to the error path.
                if (new JSONObject(adopted).optBoolean("ok", false)) {
                    return adopted;
                }
            } catch (Throwable ignored) {
            }
        }
        String adoptError = "?";
        try {
            // A null reply parses as an empty object, which yields an empty error; an unparsable
            // one leaves "?".
            String error = new JSONObject(adopted == null ? "{}" : adopted).optString("error");
            adoptError = StringUtils.truncate(30, error);
        } catch (Throwable ignored) {
        }
        statusMessage = "файл не принят: ".concat(adoptError);
        // Unlike the other failures, this returns the core's reply itself, which may be non-null
        // with ok false, so callers must check ok.
        return adopted;
    }

    /**
     * The system property zalneren.update.base (for example http://127.0.0.1:8080), when set, takes
     * the place of the update server's scheme and host; path and query stay.
     */
    public static String serverAddress(String address) {
        String base = System.getProperty("zalneren.update.base", "");
        if (base.length() == 0) return address;
        int path = address.indexOf('/', address.indexOf("://") + 3);
        return base + address.substring(path);
    }

    /**
     * 59 gives "59 с"; 125 gives "2 мин 5 с".
     */
    public static String formatDuration(long total) {
        return total < 60L ? (total + " с")
                : (total/60L + " мин " + total%60L + " с");
    }

    public static DownloadStatus queryDownloadStatus(DownloadManager manager, long id) throws IOException {
        Cursor c = manager.query(new DownloadManager.Query().setFilterById(id));
        // A missing cursor or row is reported as FAILED with 0 bytes and reason 0.
        if (c == null) return new DownloadStatus(0L, DownloadManager.STATUS_FAILED, 0);
        try {
            // Reason is 0 when the column is absent.
            return !c.moveToFirst() ? new DownloadStatus(0L, DownloadManager.STATUS_FAILED, 0) : new DownloadStatus(c.getLong(c.getColumnIndexOrThrow("bytes_so_far")), c.getInt(c.getColumnIndexOrThrow("status")), c.getColumnIndex("reason") >= 0 ? (c.getInt(c.getColumnIndex("reason"))) : 0);
        } finally {
            c.close();
        }
    }

    /**
     * Поднят ли наш VPN и идёт ли активная сеть через VPN.
     */
    public static boolean isVpnActive(Context context) {
        NetworkCapabilities caps = null;
        // Throws NullPointerException on a null context.
        context.getClass();
        // The VPN service state must be exactly "connected" before the network is checked.
        if (!SelfUpdateUtils.areEqual(ZalneRenVpnService.state, "connected")) return false;
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            Network active = cm != null ? cm.getActiveNetwork() : null;
            caps = active != null ? cm.getNetworkCapabilities(active) : null;
            // The active network must carry the VPN transport; any error while asking the system
            // counts as no VPN.
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Throwable systemServiceError) {
            return false;
        }
    }
}
