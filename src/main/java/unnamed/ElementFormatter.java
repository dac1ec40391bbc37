package unnamed;

import java.net.InetAddress;

/**
 * Element formatters for log lines. Kind 3: an address of the call DNS cache (its bytes) as text;
 * kind 10: a round of a call as SharedUtils.formatTrafficStats gives it; kind 12: a label and count
 * pair as "label count".
 */
public final class ElementFormatter implements ResultTransformer {
    public final int kind;

    public ElementFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object transform(Object value) {
        switch (kind) {
            case 3:
                try {
                    return InetAddress.getByAddress((byte[]) value).getHostAddress();
                } catch (Throwable cause) {
                    return "?";
                }
            case 10:
                return SharedUtils.formatTrafficStats((TrafficSample) value);
            default: {
                final ObjectPair pair = (ObjectPair) value;
                return pair.first + " " + pair.second;
            }
        }
    }
}
