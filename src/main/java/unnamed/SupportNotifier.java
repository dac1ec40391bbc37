/*
 * Polls the account's support conversation through a native request and turns new replies from the
 * support side into one system notification. shouldPollSupport decides from stored times whether a
 * poll is due. pollSupport fetches and counts messages, records progress in a private preferences
 * file, and then shows or cancels the notification. cancelNotification and showSupportNotification
 * use the same notification id, so a new notify replaces the old one and cancel removes it. An
 * atomic flag lets only one poll run at a time.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zalneren.vpn.ZalneRenNative;

abstract public class SupportNotifier {
    /**
     * Set by pollSupport for the length of a poll and reset in its finally block.
     */
    public static final AtomicBoolean supportCheckRunning = new AtomicBoolean(false);

    public static void cancelNotification(Context context) {
        try {
            Object systemService = context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationManager notificationManager = systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
            if (notificationManager != null) {
                notificationManager.cancel(4711);
            }
        } catch (Throwable th) {
            // Best effort: a failure to cancel is ignored.
        }
    }

    /**
     * The default interval is 15 minutes. With an account it drops to 2 minutes if a thread was
     * seen or active_until is still ahead. When looked_at was never stored it reads 0, so the
     * first call returns true. Example: with an account, had_thread true and a last poll 100000 ms
     * ago, 100000 < 120000 gives false.
     */
    public static boolean shouldPollSupport(Context context, boolean hasAccount) {
        SharedPreferences prefs = context.getSharedPreferences("zalneren_support", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Poll more often while a support conversation is active.
        long interval = 900000;
        if (hasAccount) {
            if (prefs.getBoolean("had_thread", false)) {
                interval = 120000;
            } else {
                if (prefs.getLong("active_until", 0L) > now) {
                    interval = 120000;
                }
            }
        }
        long lastLookedAt = prefs.getLong("looked_at", 0L);
        if (now - lastLookedAt >= interval) {
            return true;
        }
        return false;
    }

    public static void ensureNotificationChannel(Context context) {
        // Notification channels exist only from API 26, so older devices skip this.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        Object systemService = context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManager notificationManager = (NotificationManager) systemService;
        ChannelBuilder.prepare();
        NotificationChannel channel = NotificationChannels.createSupportChannel();
        NotificationChannels.setSupportDescription(channel);
        ChannelBuilder.configure(channel);
        notificationManager.createNotificationChannel(channel);
    }

    public static void pollSupport(Context context) {
        // A second caller returns at once while a poll is running instead of waiting.
        if (!supportCheckRunning.compareAndSet(false, true)) {
            return;
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences("zalneren_support", Context.MODE_PRIVATE);
            // The poll time is stored before the request, so a failed or empty poll still delays
            // the next one by the full interval.
            prefs.edit().putLong("looked_at", System.currentTimeMillis()).apply();
            ZalneRenNative nativeCore = ZalneRenNative.INSTANCE;
            String dataDir = context.getFilesDir().getAbsolutePath();
            nativeCore.accountInit(dataDir);
            String resp = nativeCore.accountRequest("support_list", "{}");
            // Every early return still runs finally, which releases the flag.
            if (resp == null) {
                return;
            }
            JSONObject obj = new JSONObject(resp);
            if (!obj.optBoolean("ok", false)) {
                return;
            }
            JSONObject result = obj.optJSONObject("result");
            if (result == null) {
                return;
            }
            JSONArray messages = result.optJSONArray("messages");
            if (messages == null) {
                return;
            }
            long seenId = result.optLong("seen_id", 0L);
            boolean hasThread = messages.length() > 0;
            SharedPreferences.Editor edit = prefs.edit();
            // had_thread is rewritten on every parsed list, so an empty list sets it back to false
            // and restores the longer interval.
            edit.putBoolean("had_thread", hasThread).apply();
            long seenOnDevice = prefs.getLong("notified_id", 0L);
            // seen_id comes from the server and notified_id from this device. Notifying uses the
            // larger of the two, so a reply is announced only once even while it stays unread.
            long newestSeen = Math.max(seenId, seenOnDevice);
            IntRange indices = MathUtils.range(0, messages.length());
            ArrayList<JSONObject> allMessages = new ArrayList<>();
            Iterator iterator = indices.iterator();
            while (((IntProgressionIterator) iterator).hasNext) {
                int index = ((IntProgressionIterator) iterator).nextInt();
                JSONObject message = messages.optJSONObject(index);
                if (message != null) {
                    allMessages.add(message);
                }
            }
            ArrayList<JSONObject> ownerReplies = new ArrayList<>();
            for (JSONObject message : allMessages) {
                if (message.optBoolean("from_owner", false)) {
                    ownerReplies.add(message);
                }
            }
            // unread counts replies from the support side with an id above seen_id, and fresh
            // keeps those above both marks. Example: seen_id 10, notified_id 12 and reply ids 11
            // and 13 give unread 2 and fresh [13].
            int unread = 0;
            if (!ownerReplies.isEmpty()) {
                Iterator<JSONObject> replyIterator = ownerReplies.iterator();
                while (replyIterator.hasNext()) {
                    JSONObject reply = replyIterator.next();
                    if (reply.optLong("id", 0L) > seenId) {
                        unread++;
                        // An increment past Integer.MAX_VALUE wraps negative and is reported as a
                        // count overflow.
                        if (unread < 0) {
                            CollectionsKt.throwCountOverflow();
                            throw null;
                        }
                    }
                }
            }
            ArrayList<JSONObject> fresh = new ArrayList<>();
            Iterator<JSONObject> freshIterator = ownerReplies.iterator();
            while (freshIterator.hasNext()) {
                JSONObject reply = freshIterator.next();
                if (reply.optLong("id", 0L) > newestSeen) {
                    fresh.add(reply);
                }
            }
            Log.i("ZalneRen", "поддержка: сообщений " + messages.length() + ", непрочитанных " + unread + ", новых для уведомления " + fresh.size());
            if (!fresh.isEmpty()) {
                ensureNotificationChannel(context);
                int badge = unread >= 1 ? unread : 1;
                // The text comes from the last fresh reply in list order, while the stored mark is
                // the largest fresh id.
                String string = ((JSONObject) CollectionUtils.last(fresh)).optString("text");
                showSupportNotification(badge, context, string);
                SharedPreferences.Editor editor = prefs.edit();
                Iterator<JSONObject> idIterator = fresh.iterator();
                if (idIterator.hasNext()) {
                    // Storing the highest fresh id keeps the next poll from announcing these
                    // replies again.
                    long newestId = idIterator.next().optLong("id", 0L);
                    while (idIterator.hasNext()) {
                        long optLong = idIterator.next().optLong("id", 0L);
                        if (newestId < optLong) {
                            newestId = optLong;
                        }
                    }
                    editor.putLong("notified_id", newestId).apply();
                } else {
                    throw new NoSuchElementException();
                }
            } else if (unread == 0) {
                // If nothing is fresh but replies are still unread, the existing notification
                // stays; it is removed only when nothing is unread.
                cancelNotification(context);
            }
        } catch (Throwable th) {
            // Any failure, from the native call through JSON parsing, is only logged at debug
            // level.
            Log.d("ZalneRen", "переписку поддержки не спросили", th);
        } finally {
            supportCheckRunning.set(false);
        }
    }

    public static void showSupportNotification(int unread, Context context, String text) {
        Intent openIntent = new Intent();
        // The activity is named by class within this package, and an extra and a custom-scheme
        // data URI both carry the value support.
        openIntent.setClassName(context.getPackageName(), "com.zalneren.zalneren_app.MainActivity");
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openIntent.putExtra("org.zalneren.open", "support");
        openIntent.setData(Uri.parse("zalneren://support"));
        // The request code equals the notification id, and FLAG_UPDATE_CURRENT refreshes the
        // extras of an existing pending intent.
        PendingIntent openPending = PendingIntent.getActivity(context, 4711, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A count above 1 gets a numbered title; otherwise a single-reply title is used.
        String title = unread > 1 ? Strings.withNumber(unread, "Поддержка: новых ответов — ") : "Ответила поддержка";
        // Newlines become spaces before the text is truncated with a limit of 200.
        String body = StringUtils.truncate(200, text.replace('\n', ' '));
        NotificationBuilder notificationBuilder = new NotificationBuilder(context, "zalneren_support");
        notificationBuilder.notification.icon = android.R.drawable.stat_notify_chat;
        notificationBuilder.contentTitle = NotificationBuilder.limitCharSequenceLength(title);
        notificationBuilder.contentText = NotificationBuilder.limitCharSequenceLength(body);
        BridgeCall bigTextStyle = new BridgeCall(14, false);
        bigTextStyle.bigText = NotificationBuilder.limitCharSequenceLength(body);
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.priority = 1;
        notificationBuilder.category = Notification.CATEGORY_MESSAGE;
        notificationBuilder.number = unread;
        // Auto-cancel removes the notification when it is tapped.
        notificationBuilder.addFlags(Notification.FLAG_AUTO_CANCEL);
        notificationBuilder.contentIntent = openPending;
        Notification notification = notificationBuilder.build();
        // A failure to notify is logged as a warning and not thrown back to pollSupport.
        try {
            Object systemService = context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationManager notificationManager = (NotificationManager) systemService;
            notificationManager.notify(4711, notification);
            Log.i("ZalneRen", "показано: " + title);
        } catch (Throwable th) {
            Log.w("ZalneRen", "уведомление поддержки не показано", th);
        }
    }
}
