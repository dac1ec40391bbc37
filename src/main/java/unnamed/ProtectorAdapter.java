package unnamed;

import mobile.Protector;

/**
 * Hands the call runtime's socket-protect requests to a callback. Kind 3: the callback takes the
 * descriptor as a Long and answers a Boolean; anything but TRUE counts as not protected.
 */
public final class ProtectorAdapter implements Protector {
    public final int kind;
    public final ResultTransformer callback;

    public ProtectorAdapter(int kind, ResultTransformer callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final boolean protect(long fd) {
        return Boolean.TRUE.equals(callback.transform(fd));
    }
}
