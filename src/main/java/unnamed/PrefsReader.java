package unnamed;

import android.content.SharedPreferences;

/**
 * Suppliers of the call DNS cache. Kind 0: the saved entries text of the preferences (or null);
 * kind 1: the wall clock in ms.
 */
public final class PrefsReader {
    public final SharedPreferences prefs;
    public final int kind;

    public PrefsReader(SharedPreferences prefs, int kind) {
        this.prefs = prefs;
        this.kind = kind;
    }

    public final Object get() {
        switch (kind) {
            case 0:
                return prefs.getString("entries", null);
            default:
                return System.currentTimeMillis();
        }
    }
}
