package unnamed;

import android.content.SharedPreferences;

/**
 * Kind 0: saves the call DNS cache's entries text in the preferences.
 */
public final class PrefsWriter {
    public final SharedPreferences prefs;
    public final int kind;

    public PrefsWriter(SharedPreferences prefs, int kind) {
        this.prefs = prefs;
        this.kind = kind;
    }

    public final void save(String text) {
        prefs.edit().putString("entries", text).apply();
    }
}
