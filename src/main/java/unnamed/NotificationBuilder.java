/*
 * Collects notification settings in fields and a template Notification, then turns them into a
 * platform Notification in build(). build copies the template's when, icon, sound, lights and
 * flags, plus title, text, intent, priority, people and category, into a Notification.Builder. It
 * then adds settings for API 26, 28, 29 and 36, applies silent mode and an optional big-text
 * style, and returns the result. When invisible actions exist, build also writes into this.extras,
 * changing the builder's own state. setStyle links a BridgeCall style and this builder to each
 * other.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

public final class NotificationBuilder {
    public final boolean foregroundAllowed;
    public int number;
    public final Context context;
    /**
     * Template whose when, icon, sound, defaults, flags and similar fields feed build. The
     * constructor sets when to the creation time and audioStreamType to -1.
     */
    public final Notification notification;
    public final ArrayList persons;
    public final String channelId;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public final ArrayList actions = new ArrayList();
    public boolean silent;
    public BridgeCall style;
    public Bundle extras;
    public final ArrayList people;
    public String category;
    public final boolean showWhen = true;
    public int priority;
    public final ArrayList invisibleActions = new ArrayList();

    public NotificationBuilder(Context context, String channelId) {
        Notification notification = new Notification();
        this.notification = notification;
        this.context = context;
        this.channelId = channelId;
        notification.when = System.currentTimeMillis();
        this.notification.audioStreamType = -1;
        this.priority = 0;
        this.people = new ArrayList();
        this.persons = new ArrayList();
        this.foregroundAllowed = true;
    }

    /**
     * Text over 5120 characters is cut to its first 5120. For example, length 6000 gives 5120,
     * while length 5120 is returned unchanged.
     */
    public static CharSequence limitCharSequenceLength(String text) {
        return text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    /**
     * Only sets bits and keeps the existing ones, so flags 2 followed by addFlags(16) gives 18.
     */
    public final void addFlags(int flags) {
        this.notification.flags = flags | this.notification.flags;
    }

    public final Notification build() {
        Bundle bundle = new Bundle();
        int sdk = Build.VERSION.SDK_INT;
        int groupAlertBehavior = 0;
        Context context = this.context;
        String channelId = this.channelId;
        Notification.Builder builder;
        // From API 26 the builder is created with channelId through NotificationApi26. Older
        // versions use the plain constructor, which takes no channel.
        if (sdk >= 26) {
            builder = NotificationApi26.createBuilder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        Notification base = this.notification;
        builder.setWhen(base.when).setSmallIcon(base.icon, base.iconLevel).setContent(base.contentView).setTicker(base.tickerText, null).setVibrate(base.vibrate).setLights(base.ledARGB, base.ledOnMS, base.ledOffMS);
        // Template flag bits 2, 8 and 16 become ongoing, only-alert-once and auto-cancel. Bit 128
        // is passed as the full-screen high-priority argument, with a null intent.
        int ongoing = base.flags & 2;
        Notification.Builder chain = builder.setOngoing(ongoing != 0).setOnlyAlertOnce((base.flags & 8) != 0).setAutoCancel((base.flags & 16) != 0).setDefaults(base.defaults).setContentTitle(this.contentTitle).setContentText(this.contentText).setContentInfo(null).setContentIntent(this.contentIntent).setDeleteIntent(base.deleteIntent);
        boolean fullScreen = (base.flags & 128) != 0;
        chain.setFullScreenIntent(null, fullScreen).setNumber(this.number).setProgress(0, 0, false);
        builder.setLargeIcon((Icon) null);
        builder.setSubText(null).setUsesChronometer(false).setPriority(this.priority);
        Iterator actionIterator = this.actions.iterator();
        // A non-empty actions list ends in ThrowHelper.throwClassCastException(), so build() throws
        // instead of returning a notification.
        if (actionIterator.hasNext()) {
            actionIterator.next().getClass();
            ThrowHelper.throwClassCastException();
            return null;
        }
        Bundle extras = this.extras;
        if (extras != null) {
            bundle.putAll(extras);
        }
        builder.setShowWhen(this.showWhen);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        builder.setCategory(this.category);
        builder.setColor(0);
        builder.setVisibility(0);
        builder.setPublicVersion(null);
        builder.setSound(base.sound, base.audioAttributes);
        ArrayList peopleList = this.people;
        ArrayList personList = this.persons;
        // Below API 28 the persons list is merged into the people names before they are added,
        // with converted entries placed first.
        if (sdk < 28) {
            ArrayList converted;
            if (personList == null) {
                converted = null;
            } else {
                converted = new ArrayList(personList.size());
                Iterator personIterator = personList.iterator();
                if (personIterator.hasNext()) {
                    personIterator.next().getClass();
                    ThrowHelper.throwClassCastException();
                    return null;
                }
            }
            if (converted != null) {
                if (peopleList == null) {
                    peopleList = converted;
                } else {
                    int size = converted.size();
                    int total = peopleList.size() + size;
                    ArrayHashSet merged = new ArrayHashSet();
                    merged.hashes = SelfUpdateUtils.EMPTY_INTS;
                    merged.elements = SelfUpdateUtils.NO_ARGS;
                    // With a combined size of 0 the set keeps the shared empty arrays. Otherwise
                    // both arrays are sized to the combined count before anything is added.
                    if (total > 0) {
                        merged.hashes = new int[total];
                        merged.elements = new Object[total];
                    }
                    merged.addAll(converted);
                    merged.addAll(peopleList);
                    peopleList = new ArrayList(merged);
                }
            }
        }
        if (peopleList != null && !peopleList.isEmpty()) {
            Iterator peopleIterator = peopleList.iterator();
            while (peopleIterator.hasNext()) {
                // Each people entry is added as a String, so the list must hold only strings.
                builder.addPerson((String) peopleIterator.next());
            }
        }
        ArrayList invisible = this.invisibleActions;
        // Invisible actions are written under "invisible_actions" inside the
        // "android.car.EXTENSIONS" bundle of this.extras. Extras and the extensions bundle are
        // created when missing, and a copy goes into the local bundle.
        if (invisible.size() > 0) {
            if (this.extras == null) {
                this.extras = new Bundle();
            }
            Bundle carExtensions = this.extras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle carExtensionsCopy = new Bundle(carExtensions);
            Bundle invisibleBundle = new Bundle();
            if (invisible.size() > 0) {
                if (invisible.get(0) == null) {
                    throw null;
                }
                ThrowHelper.throwClassCastException();
                return null;
            }
            carExtensions.putBundle("invisible_actions", invisibleBundle);
            carExtensionsCopy.putBundle("invisible_actions", invisibleBundle);
            if (this.extras == null) {
                this.extras = new Bundle();
            }
            this.extras.putBundle("android.car.EXTENSIONS", carExtensions);
            bundle.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        }
        // this.extras may still be null here when no extras were set and no invisible actions
        // exist.
        builder.setExtras(this.extras);
        builder.setRemoteInputHistory((CharSequence[]) null);
        if (sdk >= 26) {
            NotificationApi26.setBadgeIconType(builder);
            NotificationApi26.setSettingsText(builder);
            NotificationApi26.setShortcutId(builder);
            NotificationApi26.setTimeoutAfter(builder);
            NotificationApi26.setGroupAlertBehavior(builder, 0);
            // On API 26 and later with a non-empty channel id, sound, defaults, lights and
            // vibration are cleared on the builder, leaving them to the channel.
            if (!TextUtils.isEmpty(channelId)) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (sdk >= 28) {
            Iterator personIterator = personList.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                ThrowHelper.throwClassCastException();
                return null;
            }
        }
        if (sdk >= 29) {
            // foregroundAllowed is always true here, since it is final and the constructor sets it
            // to true.
            NotificationApi29.setAllowGeneratedActions(builder, this.foregroundAllowed);
            NotificationApi29.setBubbleMetadata(builder);
        }
        if (sdk >= 36) {
            NotificationApi36.setRequestPromotedOngoing(builder);
        }
        // Silent mode strips sound and vibration. The defaults lose bits 1 and 2, so 7 becomes 4,
        // and the template's own defaults are changed as well.
        if (this.silent) {
            builder.setVibrate(null);
            builder.setSound(null);
            int defaults = base.defaults & (-2) & (-3);
            base.defaults = defaults;
            builder.setDefaults(defaults);
            if (sdk >= 26) {
                // The emptiness check is made on null, so it always passes: the group is set to
                // "silent" and group alert behaviour 1 is applied.
                if (TextUtils.isEmpty(null)) {
                    builder.setGroup("silent");
                }
                NotificationApi26.setGroupAlertBehavior(builder, 1);
            }
            groupAlertBehavior = 1;
        }
        BridgeCall style = this.style;
        if (style != null) {
            // The style's bigText becomes the expanded text, with no big title.
            new Notification.BigTextStyle(builder).setBigContentTitle(null).bigText((CharSequence) style.bigText);
        }
        Notification build;
        if (sdk >= 26) {
            build = builder.build();
        } else {
            build = builder.build();
            // Before API 26 the group alert behaviour is applied by hand
            if (groupAlertBehavior != 0) {
                if (build.getGroup() != null && (build.flags & 0x200) != 0 && groupAlertBehavior == 2) {
                    build.sound = null;
                    build.vibrate = null;
                    build.defaults &= ~3;
                }
                // Below API 26 with behaviour 1, a grouped notification whose flags lack bit 0x200
                // loses sound and vibration, and its defaults lose bits 1 and 2.
                if (build.getGroup() != null && (build.flags & 0x200) == 0 && groupAlertBehavior == 1) {
                    build.sound = null;
                    build.vibrate = null;
                    build.defaults &= ~3;
                }
            }
        }
        if (style != null) {
            BaseBundle buildExtras = build.extras;
            if (buildExtras != null) {
                // When a style was set, the big-text template name is recorded in the built
                // notification's extras.
                buildExtras.putString("androidx.core.app.extra.COMPAT_TEMPLATE", "androidx.core.app.NotificationCompat$BigTextStyle");
            }
        }
        return build;
    }

    /**
     * Links style and builder in both directions. If bridgeCall points to another builder, it is
     * repointed here, and the recursive call returns at once because style already equals
     * bridgeCall. Setting the same style again does nothing.
     */
    public final void setStyle(BridgeCall bridgeCall) {
        if (this.style != bridgeCall) {
            this.style = bridgeCall;
            if (((NotificationBuilder) bridgeCall.builder) != this) {
                bridgeCall.builder = this;
                setStyle(bridgeCall);
            }
        }
    }
}
