package unnamed;

import java.net.InetAddress;
import java.util.Locale;
import java.util.Map;

/**
 * Element formatters for joined texts. Kind 0: a map entry as "key=value"; kinds 1 and 19: a byte
 * as two lower-case hex digits; any other kind (2, 4-7): a resolver address as its host address.
 */
public final class TextFormatter implements ResultTransformer {
    public final int kind;

    public TextFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object transform(Object value) {
        switch (kind) {
            case 0: {
                final Map.Entry entry = (Map.Entry) value;
                return entry.getKey() + "=" + entry.getValue();
            }
            case 1:
            case 19:
                return String.format(Locale.ROOT, "%02x", (Byte) value);
            default:
                return ((InetAddress) value).getHostAddress();
        }
    }
}
