/*
 * Ordered data input stream with absolute seeking. It marks the start at construction and resets
 * to that mark when seeking backwards. A stream that lacks mark/reset support makes the
 * constructor throw.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class SeekableInputStream extends OrderedDataInputStream {
    public SeekableInputStream(byte[] bytes) {
        super(bytes);
        // Marks position 0 with an unlimited read limit so reset can always return to the start.
        this.stream.mark(Integer.MAX_VALUE);
    }

    public SeekableInputStream(InputStream inputStream) {
        super(inputStream);

        if (!inputStream.markSupported()) {
            ThrowHelper.throwIllegalArgument("Cannot create SeekableByteOrderedDataInputStream with stream that does not support mark/reset");
        }
        this.stream.mark(Integer.MAX_VALUE);
    }

    public void seek(long offset) throws IOException {
        int position = this.position;
        // Going backwards rewinds to the start; going forwards skips only the difference
        if (position > offset) {
            this.position = 0;
            this.stream.reset();
        } else {
            offset -= position;
        }
        skipFully((int) offset);
    }
}
