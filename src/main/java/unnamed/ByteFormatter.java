package unnamed;

import java.util.Locale;

/**
 * Kind 17: a byte as two lower-case hex digits.
 */
public final class ByteFormatter implements ResultTransformer {
    public final int kind;

    public ByteFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object transform(Object value) {
        return String.format(Locale.ROOT, "%02x", (Byte) value);
    }
}
