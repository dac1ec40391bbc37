package unnamed;

import android.content.SharedPreferences;

/** Kind 1: writes the mark of an open installer window to the update guard's preferences; null
 * removes it. */
public final class WindowMarkWriter {
    public final SharedPreferences prefs;

    public final int kind;

    public WindowMarkWriter(SharedPreferences prefs, int kind) {
        this.prefs = prefs;
        this.kind = kind;
    }

    public final void write(String mark) {
        switch (kind) {
            default:
                if (mark == null) {
                    prefs.edit().remove("window").apply();
                } else {
                    prefs.edit().putString("window", mark).apply();
                }
        }
    }
}
