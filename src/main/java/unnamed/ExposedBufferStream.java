package unnamed;

import java.io.ByteArrayOutputStream;

/** A byte stream whose backing array is handed out as it is, without the copy toByteArray makes. */
public final class ExposedBufferStream extends ByteArrayOutputStream {
    public ExposedBufferStream(int size) {
        super(size);
    }

    public final byte[] buffer() {
        return this.buf;
    }
}
