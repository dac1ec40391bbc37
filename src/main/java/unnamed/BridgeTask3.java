/*
 * Background task whose behaviour is picked by variant; it works on the given MainActivity and a
 * single input string. Variant 0 decodes a Base64 JSON payload and sends it through the native
 * account layer. Variant 1 rebuilds an installer intent from an existing file and either opens it
 * or parks it. Variant 2 fetches a URL twice, once via the download manager and once directly, and
 * logs both results. Any other value runs an update check and download. Every outcome ends in log
 * lines rather than a return value, and thrown errors are caught and logged.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.zalneren.zalneren_app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import kotlin.text.Charsets;

import org.zalneren.vpn.ZalneRenNative;
import org.zalneren.vpn.ZalneRenVpnService;

public final class BridgeTask3 implements Runnable {
    public final int variant;
    public final MainActivity context;
    public final String input;

    /**
     * This constructor always selects variant 0, so the input is treated as a Base64 JSON payload.
     */
    public BridgeTask3(String fingerprint, MainActivity context) {
        this.variant = 0;
        this.input = fingerprint;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.variant) {
            case 0: {
                String fp = this.input;
                Context context = this.context;
                String result;
                try {
                    // Malformed Base64 throws here and is caught below, so it ends as a failure
                    // message in the log.
                    byte[] bytes = Base64.decode(fp, Base64.DEFAULT);
                    String json = new String(bytes, Charsets.UTF_8);
                    ZalneRenNative zalneRenNative = ZalneRenNative.INSTANCE;
                    String absolutePath = context.getFilesDir().getAbsolutePath();
                    // getClass() only forces a NullPointerException on a null path before the path
                    // reaches native code.
                    absolutePath.getClass();
                    // The native account layer is given the app's files directory before each
                    // request this task makes.
                    zalneRenNative.accountInit(absolutePath);
                    result = zalneRenNative.accountRequest("room_loads_inject", json);
                } catch (Throwable th) {
                    // The failure text takes the place of the result, so the single log line below
                    // covers both outcomes.
                    result = Strings.joinPair("сбой: ", th.getMessage());
                }
                Log.w("ZalneRenBridge", "СТЕНД комнаты: " + result);
                return;
            }
            case 1: {
                MainActivity activity = this.context;
                String input = this.input;
                Intent intentBuildInstallIntent;
                try {
                    // If the intent cannot be built, nothing is opened and the task stops after
                    // the warning.
                    intentBuildInstallIntent = activity.buildInstallIntent(input);
                } catch (Throwable th) {
                    Log.w("ZalneRenBridge", "установщик по готовому файлу не собран", th);
                    return;
                }
                Log.i("ZalneRenBridge", "установщика в памяти нет (процесс перезапускался) — открываю по готовому файлу");
                // While the activity is resumed, the intent goes to a ReportTask on a new thread
                // with a ContextCombiner(4) callback, which logs only a failed open. Otherwise the
                // intent is stored in MainActivity.pendingIntent for later.
                if (activity.isResumed) {
                    ContextCombiner onOpened = new ContextCombiner(4);
                    new Thread(new ReportTask("обновление готово, файл с диска", activity, intentBuildInstallIntent, input, onOpened)).start();
                } else {
                    MainActivity.pendingIntent = intentBuildInstallIntent;
                }
                return;
            }
            case 2: {
                MainActivity context2 = this.context;
                String url = this.input;
                String strFetchViaDownloadManager;
                try {
                    strFetchViaDownloadManager = SharedUtils.fetchViaDownloadManager(context2, url, 40000L);
                } catch (Throwable th) {
                    // A download manager failure is recorded as text, and the direct fetch below
                    // still runs.
                    strFetchViaDownloadManager = Strings.joinPair("сбой: ", th.getMessage());
                }
                // the same address fetched directly, without the download manager
                String direct;
                try {
                    URLConnection connection = new URL(url).openConnection();
                    HttpURLConnection httpConnection = (HttpURLConnection) connection;
                    // Connect and read are each capped at 15000 ms, so a stalled server ends this
                    // branch through the catch.
                    httpConnection.setConnectTimeout(15000);
                    httpConnection.setReadTimeout(15000);
                    InputStream inputStream = httpConnection.getInputStream();
                    Charset charset = Charsets.UTF_8;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charset), 8192);
                    String body;
                    try {
                        body = StreamUtils.readText(reader);
                    } catch (Throwable th) {
                        // On a read error the reader and the error go to closeFinally before the
                        // error is rethrown to the outer catch, which turns it into failure text.
                        StreamUtils.closeFinally(reader, th);
                        throw th;
                    }
                    reader.close();
                    direct = StringUtils.truncate(200, body);
                } catch (Throwable th) {
                    direct = Strings.joinPair("сбой: ", th.getMessage());
                }
                // One line puts the tunnel state beside both fetch results so the two paths can be
                // compared.
                Log.w("ZalneRenBridge", Strings.builder("ОПЫТ туннель=", ZalneRenVpnService.state, " загрузчик=[", strFetchViaDownloadManager, "] сами=[").append(direct).append("]").toString());
                return;
            }
            default: {
                Context context3 = this.context;
                String url = this.input;
                // A failed check or download skips the rest of this branch and is logged as an
                // error with its stack trace.
                try {
                    ZalneRenNative zalneRenNative = ZalneRenNative.INSTANCE;
                    String absolutePath = context3.getFilesDir().getAbsolutePath();
                    absolutePath.getClass();
                    zalneRenNative.accountInit(absolutePath);
                    // The check runs before the download, and each message is passed through
                    // truncate with 300 before logging.
                    Log.w("ZalneRenBridge", StringUtils.truncate(300, "СТЕНД проверка: " + SystemDownloadUpdater.checkUpdate(context3, url, true)));
                    Log.w("ZalneRenBridge", StringUtils.truncate(300, "СТЕНД файл: " + SystemDownloadUpdater.downloadUpdate(context3, url, TimeBudget.NO_DEADLINE)));
                } catch (Throwable th) {
                    Log.e("ZalneRenBridge", "СТЕНД сорвался", th);
                }
                return;
            }
        }
    }

    /**
     * General constructor; passing 0 here behaves the same as the two-argument constructor.
     */
    public BridgeTask3(MainActivity context, String input, int variant) {
        this.variant = variant;
        this.context = context;
        this.input = input;
    }
}
