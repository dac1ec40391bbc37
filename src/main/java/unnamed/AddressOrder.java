package unnamed;

import java.net.Inet6Address;
import java.util.Comparator;

/**
 * Orders resolver addresses. Kind 1: IPv4 before IPv6, otherwise in the given order.
 */
public final class AddressOrder implements Comparator {
    public final int kind;

    public AddressOrder(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        return Integer.compare(a instanceof Inet6Address ? 1 : 0, b instanceof Inet6Address ? 1 : 0);
    }
}
