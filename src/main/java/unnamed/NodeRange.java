package unnamed;

/**
 * The node an accessibility delegate (VpnSessionGuard kind 15) describes: its current value and
 * bounds as text, each null when the node has none.
 */
public final class NodeRange {
    public final String current;

    public final String min;

    public final String max;

    public NodeRange(String current, String min, String max) {
        this.current = current;
        this.min = min;
        this.max = max;
    }
}
