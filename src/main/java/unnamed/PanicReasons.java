package unnamed;

import android.app.ApplicationExitInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Names the reasons of the app's earlier exits (ApplicationExitInfo) that are reported as a
 * service panic. A system kill (low memory, excessive use, freezer, other) counts whatever the
 * process was doing; a crash, an ANR or a signal only while the tunnel's foreground service ran;
 * the user's stop from the task manager (REASON_USER_REQUESTED) only on API 34 and later, where
 * that is how the system's "active apps" list stops a foreground service.
 */
public final class PanicReasons {
    public static final Map<Integer, String> reasonMap = new HashMap<>();

    static {
        reasonMap.put(ApplicationExitInfo.REASON_LOW_MEMORY, "low_memory");
        reasonMap.put(ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE, "excessive_resource_usage");
        reasonMap.put(ApplicationExitInfo.REASON_FREEZER, "freezer");
        reasonMap.put(ApplicationExitInfo.REASON_OTHER, "other");
        reasonMap.put(ApplicationExitInfo.REASON_CRASH, "crash");
        reasonMap.put(ApplicationExitInfo.REASON_CRASH_NATIVE, "crash_native");
        reasonMap.put(ApplicationExitInfo.REASON_ANR, "anr");
        reasonMap.put(ApplicationExitInfo.REASON_SIGNALED, "signaled");
        reasonMap.put(ApplicationExitInfo.REASON_USER_REQUESTED, "user_requested");
    }

    private PanicReasons() {
    }

    /** The reason's key when the exit counts as a panic, else null. */
    public static String reasonKey(int reason, boolean wasForegroundService, int sdk) {
        switch (reason) {
            case ApplicationExitInfo.REASON_LOW_MEMORY:
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
            case ApplicationExitInfo.REASON_FREEZER:
            case ApplicationExitInfo.REASON_OTHER:
                return reasonMap.get(reason);
            case ApplicationExitInfo.REASON_CRASH:
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
            case ApplicationExitInfo.REASON_ANR:
            case ApplicationExitInfo.REASON_SIGNALED:
                return wasForegroundService ? reasonMap.get(reason) : null;
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return wasForegroundService && sdk >= 34 ? reasonMap.get(reason) : null;
            default:
                return null;
        }
    }

    /** One line of the report: the reason, whether the tunnel was up, and the exit's facts. */
    public static String describeExit(String key, boolean wasTunnelUp, long minutesAgo, int importance,
                                      int status, long rssKb, String description) {
        return key + (wasTunnelUp ? ", тоннель был поднят" : ", тоннеля не было")
                + ", " + minutesAgo + " мин назад, важность " + importance + ", код " + status
                + ", память " + rssKb + " КБ" + (description != null && description.length() > 0 ? ", " + description : "");
    }
}
