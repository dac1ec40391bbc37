package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copy of androidx.exifinterface's ExifInterface.ByteOrderedDataInputStream: reads a stream while
 * counting its position from the start.
 */
public class OrderedDataInputStream extends InputStream {
    public final DataInputStream stream;

    public int position;

    public byte[] skipBuffer;

    public OrderedDataInputStream(byte[] bytes) {
        this(new ByteArrayInputStream(bytes));
    }

    public OrderedDataInputStream(InputStream inputStream) {
        this.stream = new DataInputStream(inputStream);
        this.position = 0;
    }

    @Override
    public int read() throws IOException {
        int b = this.stream.read();
        if (b >= 0) {
            this.position++;
        }
        return b;
    }

    /**
     * Skips exactly byteCount bytes. Where the stream skips nothing, the bytes are read instead;
     * the end of the stream before that many bytes is an EOFException.
     */
    public void skipFully(int byteCount) throws IOException {
        int totalSkipped = 0;
        while (totalSkipped < byteCount) {
            int skipped = (int) this.stream.skip(byteCount - totalSkipped);
            if (skipped <= 0) {
                if (this.skipBuffer == null) {
                    this.skipBuffer = new byte[8192];
                }
                skipped = this.stream.read(this.skipBuffer, 0, Math.min(8192, byteCount - totalSkipped));
                if (skipped == -1) {
                    throw new EOFException("Reached EOF while skipping " + byteCount + " bytes.");
                }
            }
            totalSkipped += skipped;
        }
        this.position += totalSkipped;
    }
}
