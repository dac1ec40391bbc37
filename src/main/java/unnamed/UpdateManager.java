/*
 * Runs the app's self-update through the native core. checkForUpdate stores an offered release.
 * fetchUpdate first asks the core whether a release file is ready, then tries the system download
 * loader within the time left, and then has the core download it. Core replies are JSON:
 * resolveDownloadedPath accepts a reply only when ok is true and result.path names an existing
 * file, and extractError pulls a readable error. A failed fetch is reported once through
 * ReportThrottle unless the reply says the core already reported it.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.zalneren.vpn.ZalneRenNative;
import org.zalneren.vpn.ZalneRenVpnService;

public abstract class UpdateManager {
    public static final ReentrantLock downloadLock = new ReentrantLock();
    public static final AtomicInteger activeDownloads = new AtomicInteger(0);

    /**
     * Returns the core's raw reply, or null when the native call throws, so callers treat null as
     * no answer.
     */
    public static String requestCore(String method, String payloadJson) {
        try {
            return ZalneRenNative.INSTANCE.accountRequest(method, payloadJson);
        } catch (Throwable th) {
            Log.d("ZalneRenUpdate", "ядро не ответило на «" + method + "»", th);
            return null;
        }
    }

    /**
     * Returns true only when the reply parses, its response field is update and it has an
     * available object. saveRelease is called whenever response is update, even if available is
     * missing and null is passed.
     */
    public static boolean checkForUpdate(Context context, String currentVersion) throws JSONException {
        JSONObject requestBodyJson = new JSONObject().put("current", currentVersion);
        String requestBodyStr = requestBodyJson.toString();
        String response = requestCore("check_update", requestBodyStr);
        
        if (response == null) {
            return false;
        }

        JSONObject responseJson;
        try {
            responseJson = new JSONObject(response);
        } catch (Throwable th) {
            return false;
        }

        String respField = responseJson.optString("response");
        if (!SelfUpdateUtils.areEqual(respField, "update")) {
            return false;
        }

        JSONObject availableUpdate = responseJson.optJSONObject("available");
        UpdateNotifier.saveRelease(context, availableUpdate);

        return availableUpdate != null;
    }

    public static String reportDownload(DownloadReport report) throws JSONException {
        JSONObject dlJson = new JSONObject()
                .put("who", report.who)
                .put("way", report.way)
                .put("spent", report.spent)
                .put("loader_done", report.loaderDone)
                .put("loader_said", report.loaderSaid);

        Long deadline = report.deadline;
        if (deadline != null) {
            long nowElapsed = SystemClock.elapsedRealtime();
            // Seconds left before the deadline, minus a 15 s margin, kept between 30 and 480.
            // Example: 200000 ms left gives 185; 20000 ms left gives 5, which becomes 30.
            long rawSeconds = ((deadline - nowElapsed) / 1000) - 15;
            long secondsLeft = MathUtils.clamp(rawSeconds, 30, 480);
            dlJson.put("seconds", secondsLeft);
        }

        String dlJsonStr = dlJson.toString();
        return requestCore("download_update", dlJsonStr);
    }

    /**
     * Prefers error, then message; a missing or empty field falls through to a fixed text. A null
     * reply and unparsable JSON each get their own fixed text.
     */
    public static String extractError(String response) {
        if (response == null) {
            return "нет ответа";
        }
        try {
            JSONObject json = new JSONObject(response);
            String error = json.optString("error");
            
            if (error.length() == 0) {
                error = json.optString("message");
            }
            if (error.length() == 0) {
                error = "нет слова";
            }
            return error;
        } catch (Throwable th) {
            return "ответ не разобран";
        }
    }

    
     /**
      * Returns the core's reply with the path of a ready file, or with a null path when nothing
      * could be downloaded.
      */
     public static BridgeCall fetchUpdate(Context context, String currentVersion, 
                                       String who, Long deadline) throws IOException, InterruptedException, JSONException {
        
        String reqBodyStr = new JSONObject().put("current", currentVersion).toString();
        String readyResponse = requestCore("update_ready", reqBodyStr);
        
        BridgeCall result = null;
        
        if (readyResponse != null) {
            String err = extractError(readyResponse);
            // The core wants a fresh update check first; without a known release nothing is ready.
            if (StringUtils.contains(err, "сначала проверьте обновления", false)) {
                // If the new check finds no release, readyResponse becomes null, so no path
                // resolves and downloading starts.
                readyResponse = checkForUpdate(context, currentVersion)
                        ? requestCore("update_ready", reqBodyStr)
                        : null;
            }
            
            String filePath = resolveDownloadedPath(readyResponse);
            if (filePath != null) {
                Log.i("ZalneRenUpdate", "файл выпуска уже готов (сказало ядро) — не качаю");
                result = new BridgeCall(readyResponse, filePath, 18, false);
            }
        }
        
        if (result != null) return result;
        
        long startTime = SystemClock.elapsedRealtime();
        
        String obfType = SelfUpdateUtils.areEqual(ZalneRenVpnService.state, "connected") 
                ? ZalneRenVpnService.connectedObfuscation 
                : null;
        if (obfType == null) obfType = "";
        
        TimeBudget budget;
        String downloadedJson;
        String statusMsg;
        long bytesSoFar;
        
        if (deadline == null) {
            budget = TimeBudget.NO_DEADLINE;
        } else {
            // Keep two minutes before the deadline; with less than a minute left the system loader is skipped.
            long remaining = (deadline - startTime) - 120000;
            if (remaining >= 60000) {
                budget = new TimeBudget(180000 + 30000, remaining);
            } else {
                budget = null;
            }
        }
        
        if (budget != null) {
            downloadedJson = SystemDownloadUpdater.downloadUpdate(context, currentVersion, budget);
            String dlPath = resolveDownloadedPath(downloadedJson);
            
            if (dlPath != null) {
                return new BridgeCall(downloadedJson, dlPath, 18, false);
            }
            
            // When the loader fails, its status text and byte count go into the report; an empty
            // status is replaced by a fixed text.
            statusMsg = SystemDownloadUpdater.statusMessage;
            if (statusMsg.length() == 0) statusMsg = "не вышло";
            bytesSoFar = SystemDownloadUpdater.bytesDownloaded.get();
            Log.w("ZalneRenUpdate", "системный загрузчик не справился (" + statusMsg + ") — качаю ядром");
        } else {
            Log.w("ZalneRenUpdate", "до конца срока кнопки мало — загрузчик не зову, качаю ядром");
            statusMsg = "не звал: мало времени";
            bytesSoFar = 0;
        }
        
        // The elapsed seconds include the time spent in the system loader.
        long elapsedSec = (SystemClock.elapsedRealtime() - startTime) / 1000;
        DownloadReport report = new DownloadReport(who, deadline, obfType, elapsedSec, bytesSoFar, statusMsg);
        
        downloadedJson = reportDownload(report);
        
        String coreErr = extractError(downloadedJson);
        String checkPath = resolveDownloadedPath(downloadedJson);
        
        // As in the ready check, a reply asking for a prior check leads to one check and, if a
        // release is found, one more request with the same report, whose elapsed time is not
        // updated.
        if (checkPath == null && StringUtils.contains(coreErr, "сначала проверьте обновления", false)) {
            if (checkForUpdate(context, currentVersion)) {
                downloadedJson = reportDownload(report);
                checkPath = resolveDownloadedPath(downloadedJson);
                coreErr = extractError(downloadedJson);
            }
        }
        
        if (checkPath != null) {
            return new BridgeCall(downloadedJson, checkPath, 18, false);
        }

        Log.w("ZalneRenUpdate", "файл выпуска не скачался: " + coreErr);
        
        boolean alreadyReported = false;
        // A reply with reported set means the core already reported this failure, so the report
        // below is skipped. An unparsable reply counts as not reported.
        if (downloadedJson != null) {
            try {
                JSONObject respJson = new JSONObject(downloadedJson);
                alreadyReported = respJson.optBoolean("reported", false);
            } catch (Throwable th) {
            }
        }
        
        if (!alreadyReported) {
            long totalSec = (SystemClock.elapsedRealtime() - startTime) / 1000;
            String mainErr = StringUtils.removePrefix(coreErr, "сервер обновлений недоступен: ");
            // Any who other than button gets the watchdog label.
            String whoStr = who.equals("button") ? "кнопка" : "сторож";
            String obfTypeStr = (obfType.length() == 0) ? "туннеля нет" : "путь ".concat(obfType);
            String sysErrShort = StringUtils.truncate(32, mainErr);
            
            // Megabytes with one decimal digit.
            long bytes = (bytesSoFar >= 0) ? bytesSoFar : 0;
            // Bytes shown as megabytes with one decimal digit. Example: 5767168 * 10 / 1048576 =
            // 55, shown as 5,5. A negative count counts as 0.
            long mbx10 = (bytes * 10) / 1048576;
            String mbStr = (mbx10 / 10) + "," + (mbx10 % 10);
            String statusShort = StringUtils.truncate(20, statusMsg);
            
            StringBuilder msgBuilder = new StringBuilder("закачка (");
            msgBuilder.append(whoStr).append("), ").append(obfTypeStr).append(", ");
            msgBuilder.append(totalSec).append(" с: ");
            msgBuilder.append("ядро — ").append(sysErrShort);
            msgBuilder.append("; загрузчик ").append(mbStr).append(" МБ — ").append(statusShort);
            
            ReportThrottle.reportOnce(
                context,
                "update_download_failed",
                msgBuilder.toString()
            );
        }
        
        // The failure result keeps the core's reply, which may be null, with no path.
        return new BridgeCall(downloadedJson, null, 18, false);
    }

    public static String resolveDownloadedPath(String responseJson) {
        if (responseJson != null) {
            try {
                JSONObject json = new JSONObject(responseJson);
                JSONObject result = json.optJSONObject("result");
                // A path counts only when ok is true, result has a non-null path that is not
                // empty, and that file exists at this moment. Any parse error gives null.
                if (json.optBoolean("ok", false) && result != null && !result.isNull("path")) {
                    String path = result.optString("path", "");
                    
                    if (path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            return path;
                        }
                    }
                }
            } catch (Throwable th) {
            }
        }
        return null;
    }

}
