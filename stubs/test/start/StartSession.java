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
//   @app PACKAGE LABEL        another app is installed with a uid of its own, and the system says so (package added)
//   @intent {json extras}     MainActivity is handed a new intent, as a tap on a notification does
//   @pause, @resume           the person leaves the app's window, and comes back to it
//   @job                      runs each job the app scheduled once, until it calls jobFinished
//   @alarms                   rings each alarm the app set once and says what it reached
//   @kill                     the system ends the VPN service (destroyed, no disconnect)
//   @support TEXT             the sign-in service's support answers the account's thread
//   @debug                    the installed build is a debug build (FLAG_DEBUGGABLE)
// Empty lines and lines starting with # are skipped. It also does the system's part that
// Robolectric leaves to its caller: each service the app starts is created and handed its intent,
// and each DownloadManager request is fetched (from this machine only) and marked done. It prints
// each activity the app starts ("activity ACTION [DATA] [COMPONENT]") and each notification it
// posts or cancels ("notification ID <- TITLE: TEXT", "notification ID cancelled").
// Every reply comes from the app's own code.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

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

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowVpnService;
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
    // The system gives each installed app a uid of its own; app uids start at 10000.
    private int nextAppUid = 10000;
    private long clockAt;
    private final Map<String, Object> replies = new java.util.concurrent.ConcurrentHashMap<>();
    private Map<Integer, Notification> shown = new HashMap<>();
    private ActivityController<MainActivity> window;
    private MainActivity activity;

    @Test
    public void run() throws Exception {
        // Until it is given, a VPN consent is asked for through the system's consent screen.
        ShadowVpnService.setPrepareResult(
                new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        window = Robolectric.buildActivity(MainActivity.class);
        activity = window.create().start().resume().get();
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
    private void system(String line) throws Exception {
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
                    ShadowVpnService.setPrepareResult(null);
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
                broadcast(line, withExtras(new Intent(parts[1]).setPackage(activity.getPackageName()), line), null);
                break;
            case "@app": {
                PackageInfo app = new PackageInfo();
                app.packageName = parts[1];
                app.applicationInfo = new ApplicationInfo();
                app.applicationInfo.packageName = parts[1];
                app.applicationInfo.uid = nextAppUid++;
                app.applicationInfo.nonLocalizedLabel = line.split("\\s+", 3)[parts.length > 2 ? 2 : 1];
                shadowOf(activity.getPackageManager()).installPackage(app);
                broadcast(line, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + parts[1])), null);
                break;
            }
            case "@intent":
                window.newIntent(withExtras(new Intent(activity, MainActivity.class), line));
                break;
            case "@pause":
                window.pause().stop();
                break;
            case "@resume":
                window.restart().resume();
                break;
            case "@job":
                for (JobInfo job : activity.getSystemService(JobScheduler.class).getAllPendingJobs()) {
                    Class type = Class.forName(job.getService().getClassName());
                    JobService service = (JobService) Robolectric.buildService(type).create().get();
                    System.out.println("job " + service.getClass().getSimpleName() + " <- " + job.getId());
                    boolean running = service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                            job.getTransientExtras(), null, 0, false, false, false, null, null, null));
                    long until = System.currentTimeMillis() + REPLY_WAIT_MS;
                    ShadowJobService shadow = Shadow.extract(service);
                    while (running && !shadow.getIsJobFinished() && System.currentTimeMillis() < until) {
                        settle();
                        Thread.sleep(10);
                    }
                }
                break;
            case "@alarms": {
                ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
                for (ShadowAlarmManager.ScheduledAlarm alarm : new java.util.ArrayList<>(alarms.getScheduledAlarms())) {
                    Intent intent = shadowOf(alarm.operation).getSavedIntent();
                    String name = intent.getAction() != null ? intent.getAction() : intent.getComponent().getShortClassName();
                    broadcast("alarm " + name, intent, () -> alarms.fireAlarm(alarm));
                }
                break;
            }
            case "@kill": {
                Service service = services.remove(org.zalneren.vpn.ZalneRenVpnService.class);
                if (service != null) {
                    service.onDestroy();
                }
                System.out.println(line + " -> " + (service == null ? "no VPN service runs" : "service destroyed"));
                break;
            }
            case "@support":
                org.zalneren.vpn.ShadowZalneRenNative.supportReplyForTests(line.substring(parts[0].length()).trim());
                break;
            case "@debug":
                activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
                break;
            default:
                System.out.println(line + " -> unknown system line");
                return;
        }
        settle();
    }

    /** Puts the members of the line's JSON object (if any) on the intent as extras. */
    private static Intent withExtras(Intent intent, String line) throws JSONException {
        JSONObject extras = new JSONObject(line.indexOf('{') < 0 ? "{}" : line.substring(line.indexOf('{')));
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
        return intent;
    }

    /** Sends the broadcast (through send when given) and waits for its receivers' work. */
    private void broadcast(String line, Intent intent, Runnable send) {
        try {
            ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
            // The receivers its action reaches, or the one its component names.
            java.util.List<BroadcastReceiver> receivers = new java.util.ArrayList<>();
            for (ShadowApplication.Wrapper wrapper : application.getRegisteredReceivers()) {
                String type = wrapper.broadcastReceiver.getClass().getName();
                if (intent.getComponent() != null ? intent.getComponent().getClassName().equals(type)
                        : wrapper.intentFilter.matchAction(intent.getAction())) {
                    receivers.add(wrapper.broadcastReceiver);
                }
            }
            if (send != null) {
                send.run();
            } else {
                activity.sendBroadcast(intent);
            }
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
            for (Intent started; (started = application.getNextStartedActivity()) != null; ) {
                System.out.println("activity" + (started.getAction() != null ? " " + started.getAction() : "")
                        + (started.getData() != null ? " " + started.getData() : "")
                        + (started.getComponent() != null ? " " + started.getComponent().getClassName() : ""));
            }
            Intent intent = application.getNextStartedService();
            if (intent == null) {
                break;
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
        // Each notification posted or changed, and each cancelled, since the last settle.
        Map<Integer, Notification> posts = new HashMap<>();
        for (StatusBarNotification posted : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification note = posted.getNotification();
            posts.put(posted.getId(), note);
            if (shown.get(posted.getId()) != note) {
                System.out.println("notification " + posted.getId() + " <- " + note.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + note.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (Integer id : shown.keySet()) {
            if (!posts.containsKey(id)) {
                System.out.println("notification " + id + " cancelled");
            }
        }
        shown = posts;
    }
}
