package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

/**
 * The kotlin.io stream functions the app calls, handing on to ByteStreamsKt, TextStreamsKt and
 * CloseableKt.
 */
public final class StreamUtils {

    // Copies until the end of input with an 8 KiB buffer; neither stream is closed.
    public static long copy(InputStream input, OutputStream output) throws IOException {
        return ByteStreamsKt.copyTo(input, output, 8192);
    }

    // Reads to the end; the reader is not closed.
    public static String readText(Reader reader) throws IOException {
        return TextStreamsKt.readText(reader);
    }

    /**
     * Closes after a failure: an exception from close is added to cause as suppressed, so cause
     * stays the one rethrown.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
