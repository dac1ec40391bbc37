package unnamed;

import java.util.LinkedHashMap;

/**
 * A map built in place and then made read-only (Kotlin's buildMap builder): puts keep their order,
 * count follows the size, and a read-only map refuses changes.
 */
public final class JsonMap extends LinkedHashMap<Object, Object> {
    public static final JsonMap EMPTY = new JsonMap(0);

    static {
        EMPTY.readOnly = true;
    }

    public boolean readOnly;
    public int count;

    public JsonMap(int capacity) {
        super(capacity);
    }

    public final void checkIsMutable() {
        if (this.readOnly) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public final Object put(Object key, Object value) {
        checkIsMutable();
        Object previous = super.put(key, value);
        this.count = size();
        return previous;
    }
}
