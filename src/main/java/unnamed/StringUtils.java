package unnamed;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * The kotlin.text string functions the app calls, each handing on to StringsKt. Where a length
 * comes first, as in truncate(40, text), the order is the callers' own.
 */
public final class StringUtils {

    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    /**
     * mask is the default-argument mask of the call (6: ignoreCase false, no limit). No
     * delimiters at all leave the text whole, as one part.
     */
    public static List split(CharSequence text, char[] delimiters, int mask) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static List split(CharSequence text, String[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    // Without the delimiter the whole text is returned.
    public static String substringBefore(String text, char delimiter) {
        return StringsKt.substringBefore(text, delimiter, text);
    }

    // Without the delimiter the whole text is returned.
    public static String substringAfter(String text, String delimiter) {
        return StringsKt.substringAfter(text, delimiter, text);
    }

    // The first n characters; a shorter text is returned whole.
    public static String truncate(int n, String text) {
        return StringsKt.take(text, n);
    }

    // The last n characters; a shorter text is returned whole.
    public static String takeLast(int n, String text) {
        return StringsKt.takeLast(text, n);
    }

    public static String removePrefix(String text, String prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    public static boolean startsWith(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static boolean isNullOrBlank(CharSequence text) {
        return text == null || StringsKt.isBlank(text);
    }

    public static String replaceChar(String text, char oldChar, char newChar) {
        return StringsKt.replace(text, oldChar, newChar, false);
    }

    // Null for text that is not a decimal int, e.g. "" or "12a".
    public static Integer toIntOrNull(String text) {
        return StringsKt.toIntOrNull(text);
    }

    // Null for text that is not a decimal long.
    public static Long toLongOrNull(String text) {
        return StringsKt.toLongOrNull(text);
    }
}
