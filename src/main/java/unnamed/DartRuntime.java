package unnamed;

import android.content.Context;

/**
 * The process's Dart runtime loader. ensureLoaded reads where the Flutter assets are; startLoader
 * finishes loading with the given arguments, after which loaded is true.
 */
public final class DartRuntime {
    public volatile boolean loaded;
    public Config config;
    public String[] args;

    public static final class Config {
        public Object bundlePath;
    }

    public final void ensureLoaded(Context context) {
        if (this.config != null) {
            return;
        }
        Config found = new Config();
        found.bundlePath = "flutter_assets";
        this.config = found;
    }

    public final void startLoader(Context context, String[] args) {
        ensureLoaded(context);
        this.args = args;
        this.loaded = true;
    }
}
