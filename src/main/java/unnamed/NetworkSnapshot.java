package unnamed;

/**
 * The network the tunnel rides on, as reported to the core: its key (type and carrier), the
 * handle of the primary network (0 when there is none) and whether it is validated.
 */
public final class NetworkSnapshot {
    public final long carrier;

    public final String network;

    public final boolean validated;

    public NetworkSnapshot(long carrier, String network, boolean validated) {
        network.getClass();
        this.carrier = carrier;
        this.network = network;
        this.validated = validated;
    }
}
