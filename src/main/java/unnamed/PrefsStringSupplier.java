package unnamed;

import android.content.SharedPreferences;

/** Kind 1: the stored mark of an open installer window ("boot-count opened-at update-time"), or
 * null; read from the update guard's preferences. */
public final class PrefsStringSupplier implements ValueTask {
    public final SharedPreferences prefs;

    public final int kind;

    public PrefsStringSupplier(SharedPreferences prefs, int kind) {
        this.prefs = prefs;
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (kind) {
            default:
                return prefs.getString("window", null);
        }
    }
}
