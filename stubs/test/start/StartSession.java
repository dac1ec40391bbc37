// The start's session under Robolectric (run by Start, not a test). It builds MainActivity through
// create, start and resume, then reads lines and prints what the app answers:
//   method {json arguments}   a call on the app's method channel, sent through the engine's
//                             messenger as the Flutter UI sends it; prints "method -> reply"
//   $method, $method.NAME...  in a line: the last reply to that method, or a member of the JSON
//                             object it holds (a string holding JSON is read as JSON), put in as
//                             a JSON string
//   @offline on|off           the native stand-in answers login and register with a network error
//                             on the direct try (a request repeated through a call room still works)
//   @wait MS                  lets the device run for MS milliseconds before the next line
//   @result CODE RESULT [URI] the answer of an activity the app started for a result (4217 VPN
//                             consent, 4218 file picker, 4219 installer; RESULT -1 is OK)
//   @permissions granted|denied   the answer to the app's last runtime permission request
//   @release VERSION          the update server stand-in on 127.0.0.1 offers this release
//   @broadcast ACTION {json extras}   a broadcast to the app (a JSON object value is an Intent
//                             with its "action"); waits for the receivers' work, says what started
// Empty lines and lines starting with # are skipped. It also does the system's part that
// Robolectric leaves to its caller: each service the app starts is created and handed its intent,
// and each DownloadManager request is fetched (from this machine only) and marked done.
// Every reply comes from the app's own code.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zalneren.zalneren_app.MainActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.zalneren.update.DownloadDriver;
import org.zalneren.update.UpdateServer;

import unnamed.BaseActivity;
import unnamed.Codecs;
import unnamed.EnvelopeException;
import unnamed.MessageReply;

@RunWith(RobolectricTestRunner.class)
public class StartSession {
    /** How long a call's reply is waited for before the next line is read. */
    private static final long REPLY_WAIT_MS = 10_000L;

    private final Map<Class<?>, Service> services = new HashMap<>();
    private final AtomicInteger pending = new AtomicInteger();
    private int startId;
    private long clockAt;
    private final Map<String, Object> replies = new java.util.concurrent.ConcurrentHashMap<>();
    private MainActivity activity;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        DownloadDriver.startBackground(RuntimeEnvironment.getApplication());
        settle();
        String path = System.getProperty("start.input");
        InputStream in = path != null ? new FileInputStream(path) : System.in;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                line = withReplies(line);
                if (line.startsWith("@")) {
                    system(line);
                } else {
                    call(line);
                }
            } catch (Throwable th) {
                System.out.println(line + " -> failed: " + th);
            }
        }
        long until = System.currentTimeMillis() + REPLY_WAIT_MS;
        while (pending.get() > 0 && System.currentTimeMillis() < until) {
            settle();
            Thread.sleep(10);
        }
    }

    /** Sends one call and waits a while for its reply; a later reply is printed when it comes. */
    private void call(String line) throws Exception {
        int space = line.indexOf(' ');
        final String method = space < 0 ? line : line.substring(0, space);
        String json = space < 0 ? "" : line.substring(space + 1).trim();
        Object args = json.isEmpty() ? null : new JSONTokener(json).nextValue();
        // The envelope the Flutter UI's JSON method codec sends.
        JSONObject envelope = new JSONObject().put("method", method).put("args", args == null ? JSONObject.NULL : args);
        ByteBuffer message = ByteBuffer.wrap(envelope.toString().getBytes(StandardCharsets.UTF_8));
        final boolean[] answered = {false};
        pending.incrementAndGet();
        activity.engine.jni.send(BaseActivity.CHANNEL, message, new MessageReply() {
            @Override
            public void reply(ByteBuffer reply) {
                answered[0] = true;
                pending.decrementAndGet();
                System.out.println(method + " -> " + describe(method, reply));
            }
        });
        long until = System.currentTimeMillis() + REPLY_WAIT_MS;
        settle();
        while (!answered[0] && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            settle();
        }
        if (!answered[0]) {
            System.out.println(method + " -> (no reply yet)");
        }
    }

    /** Puts the last reply to a method, or the member of it that the path names, for each $method. */
    private String withReplies(String line) throws Exception {
        Matcher m = Pattern.compile("\\$(\\w+)((?:\\.\\w+)*)").matcher(line);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            if (!replies.containsKey(m.group(1))) {
                m.appendReplacement(out, Matcher.quoteReplacement(m.group()));
                continue;
            }
            Object value = replies.get(m.group(1));
            for (String name : m.group(2).split("\\.")) {
                if (!name.isEmpty()) {
                    value = new JSONObject(String.valueOf(value)).get(name);
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(JSONObject.quote(String.valueOf(value))));
        }
        m.appendTail(out);
        return out.toString();
    }

    private String describe(String method, ByteBuffer reply) {
        if (reply == null) {
            return "not implemented";
        }
        String text = StandardCharsets.UTF_8.decode(reply.duplicate()).toString();
        try {
            Object value = Codecs.STANDARD.decodeEnvelope(reply);
            replies.put(method, value == null ? JSONObject.NULL : value);
            return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
        } catch (EnvelopeException e) {
            return "error " + e.code + ": " + e.getMessage() + (e.details != null ? " (" + e.details + ")" : "");
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** The system's answers that a line can give. */
    private void system(String line) throws InterruptedException {
        String[] parts = line.split("\\s+");
        switch (parts[0]) {
            case "@offline":
                org.zalneren.vpn.ShadowZalneRenNative.directSignInFails = parts.length > 1 && parts[1].equals("on");
                break;
            case "@wait": {
                long until = System.currentTimeMillis() + Long.parseLong(parts[1]);
                while (System.currentTimeMillis() < until) {
                    settle();
                    Thread.sleep(10);
                }
                break;
            }
            case "@result": {
                Intent data = parts.length > 3 ? new Intent().setData(Uri.parse(parts[3])) : null;
                if (parts[1].equals("4217") && parts[2].equals("-1")) {
                    // The system keeps a VPN consent given: prepare answers null from then on.
                    org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
                }
                activity.onActivityResult(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), data);
                break;
            }
            case "@permissions": {
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request == null) {
                    System.out.println(line + " -> no permission was asked for");
                    return;
                }
                boolean granted = parts.length > 1 && parts[1].equals("granted");
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    results[i] = granted ? 0 : -1;
                }
                if (granted) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            }
            case "@release": {
                byte[] apk = ("ZalneRen " + parts[1]).getBytes(StandardCharsets.UTF_8);
                try {
                    System.out.println(line + " -> " + new UpdateServer(parts[1], apk).start());
                } catch (IOException e) {
                    System.out.println(line + " -> failed: " + e);
                }
                return;
            }
            case "@broadcast":
                broadcast(line, parts[1], line.indexOf('{') < 0 ? "{}" : line.substring(line.indexOf('{')));
                break;
            default:
                System.out.println(line + " -> unknown system line");
                return;
        }
        settle();
    }

    private void broadcast(String line, String action, String json) {
        try {
            Intent intent = new Intent(action).setPackage(activity.getPackageName());
            JSONObject extras = new JSONObject(json);
            for (java.util.Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = extras.get(key);
                if (value instanceof Integer) {
                    intent.putExtra(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    intent.putExtra(key, (Boolean) value);
                } else if (value instanceof JSONObject) {
                    intent.putExtra(key, new Intent(((JSONObject) value).optString("action")));
                } else {
                    intent.putExtra(key, String.valueOf(value));
                }
            }
            ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
            java.util.List<BroadcastReceiver> receivers = application.getReceiversForIntent(intent);
            activity.sendBroadcast(intent);
            shadowOf(Looper.getMainLooper()).idle();
            // A receiver that went async is waited for until it finishes its pending result.
            for (BroadcastReceiver receiver : receivers) {
                BroadcastReceiver.PendingResult pending = shadowOf(receiver).getOriginalPendingResult();
                if (shadowOf(receiver).wentAsync() && pending != null) {
                    ((ShadowBroadcastPendingResult) Shadow.extract(pending)).getFuture().get(REPLY_WAIT_MS, TimeUnit.MILLISECONDS);
                }
            }
            Intent started = application.peekNextStartedService();
            System.out.println(line + " -> " + receivers.size() + " receiver(s)"
                    + (started == null ? ", no service started" : ", service started: " + started.getAction()));
        } catch (Exception e) {
            System.out.println(line + " -> failed: " + e);
        }
    }

    /**
     * Runs what waits on the main thread and hands each service the app started its intent,
     * creating the service on its first start. The device's clock follows the real one: the time
     * passed since the last settle is run on the main looper, so its delays end as on a device.
     */
    private void settle() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        long now = System.nanoTime();
        if (clockAt != 0L) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clockAt));
        }
        clockAt = now;
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = application.getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                Service service = services.get(type);
                if (service == null) {
                    service = (Service) Robolectric.buildService((Class) type, intent).create().get();
                    services.put(type, service);
                }
                System.out.println("service " + type.getSimpleName() + " <- " + intent.getAction());
                service.onStartCommand(intent, 0, ++startId);
            } catch (Throwable th) {
                System.out.println("service " + intent + " -> failed: " + th);
            }
        }
    }
}
