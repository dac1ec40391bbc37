package unnamed;

import android.util.Log;

/**
 * Shared text and hash steps that many call sites repeat. A null value prints as "null", as in
 * string concatenation.
 */
public final class Strings {

    public static String joinPair(String prefix, Object value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String concat(String prefix, Object value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix).toString();
    }

    // The builder is returned open so the caller can append more.
    public static StringBuilder builder(String a, Object b, String c, Object d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }

    public static String withNumber(int number, String prefix) {
        return new StringBuilder(prefix).append(number).toString();
    }

    public static String wrap(long number, String prefix, String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix).toString();
    }

    // Milliseconds are shown as whole seconds: 12345 gives prefix + "12" + suffix.
    public static String formatAgo(long millis, String prefix, String suffix) {
        return wrap(millis / 1000, prefix, suffix);
    }

    // Logs prefix + value + suffix at info level under tag.
    public static void log(String prefix, Object value, String suffix, String tag) {
        Log.i(tag, concat(prefix, value, suffix));
    }

    /**
     * One step of a data-class hash: (hash of value + hash so far) * multiplier. For example value
     * 2, hash so far 62 and multiplier 31 give 2,046.
     */
    public static int hashLong(long value, int hash, int multiplier) {
        return (Long.hashCode(value) + hash) * multiplier;
    }
}
